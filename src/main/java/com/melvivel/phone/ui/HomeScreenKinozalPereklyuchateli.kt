/*
 * Draws the cinema-mode controls from values and callbacks the caller passes in. It shows a mode
 * picker, a warning row that appears only without overlay permission, two on/off toggles and a row
 * that opens quality settings. The class keeps no state of its own. Each tap only reports through
 * a lambda, so what is shown changes only when the caller builds the class again with new values.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvivel.shared.Rezhim

internal class HomeScreenKinozalPereklyuchateli(
    internal val rezhim: Rezhim?,
    internal val onRezhim: (Rezhim) -> Unit,
    internal val rezhimStroka: String,
    internal val overlayRazreshen: Boolean,
    internal val onAllowOverlay: () -> Unit,
    internal val mirrored: Boolean,
    internal val onMirroredChange: (Boolean) -> Unit,
    internal val rastyanut: Boolean,
    internal val onRastyanutChange: (Boolean) -> Unit,
    internal val onOpenQuality: () -> Unit
) {
    /**
     * Emits its items one after another with no enclosing layout, so how they stack depends on the
     * container the caller places this in.
     */
    @Composable
    operator fun invoke() {
        // Forwards the current mode (possibly null) and its label unchanged, along with the
        // literal true.
        RezhimKnopki(rezhim, onRezhim, rezhimStroka, true)

        Spacer(Modifier.height(14.dp))

        // While overlay permission is missing, an amber prompt and its 10 dp spacer are shown.
        // Once permission is granted, both drop out and the toggles move up.
        if (!overlayRazreshen) {
            // Clip comes before clickable so the press ripple stays inside the same 16 dp rounded
            // shape the border draws.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, Color(0xFFFFB020), RoundedCornerShape(16.dp))
                    .clickable(onClick = onAllowOverlay)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the message all width left after the arrow, so it wraps rather
                // than pushing the arrow out of the row.
                Text(
                    "Бегунки поверх кино выключены — нужно разрешение «поверх других окон». Нажмите",
                    modifier = Modifier.weight(1f), color = Color(0xFFFFB020), fontSize = 14.sp
                )
                Text("›", color = Color(0xFFFFB020), fontSize = 22.sp)
            }
            Spacer(Modifier.height(10.dp))
        }
        // The toggle shows the value passed in and only reports a new one through its callback.
        Pereklyuchatel(Icons.Default.SwapHoriz, "Зеркально", mirrored, onMirroredChange)
        Spacer(Modifier.height(10.dp))
        Pereklyuchatel(
            Icons.Default.Fullscreen, "Во весь экран телевизора",
            rastyanut, onRastyanutChange
        )
        Spacer(Modifier.height(10.dp))
        // Unlike the toggles, this row holds no value; tapping it only calls onOpenQuality.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, Oblik.nochLiniya, RoundedCornerShape(16.dp))
                .clickable(onClick = onOpenQuality)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no content description, accessibility services describe the row by its text
            // alone.
            Icon(
                Icons.Default.Tune, contentDescription = null,
                tint = Oblik.seryySvetlyy
            )
            Spacer(Modifier.width(14.dp))
            Text(
                "Качество и тонкие настройки",
                modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp
            )
            Text("›", color = Oblik.seryySvetlyy, fontSize = 22.sp)
        }
    }
}
