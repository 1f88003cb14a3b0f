/*
 * Draws a full-width, 58 dp tall rounded button on a pale background with navy text from Oblik,
 * which calls onStop when tapped.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Кнопка «закончить просмотр» во всю ширину экрана.
 */
@Composable
internal fun KinozalStopButton(onStop: () -> Unit) {
    // onStop is passed straight through as the click handler, so the button holds no state and the
    // caller decides what stopping does.
    Button(
        onClick = onStop,
        modifier = Modifier.fillMaxWidth().height(58.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFEAF3F1),
            contentColor = Oblik.navy,
        ),
    ) {
        // The label's colour comes from contentColor above.
        Text("закончить просмотр", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
