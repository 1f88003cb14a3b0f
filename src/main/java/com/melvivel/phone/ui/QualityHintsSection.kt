/*
 * Builds a list of tips: each element of QualityHint.all() becomes a bold navy title over a grey
 * body, then one fixed black-screen tip is appended after the loop.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvivel.shared.QualityHint

// Рекомендации берём из единого источника QualityHint.
internal val QualityHintsSection: @Composable ColumnScope.() -> Unit = {
    for (rekomendatsiya in QualityHint.all()) {
        // The element's first value is the heading, styled the same as the fixed tip's title
        // below.
        Text(
            text = rekomendatsiya.first,
            color = Oblik.navy,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The second value is the explanation, with a 19.sp line height set on 14.sp text.
        Text(
            text = rekomendatsiya.second,
            color = Oblik.seryy,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
        // Also follows the last hint, so the fixed tip gets the same gap as the hints.
        Spacer(Modifier.height(4.dp))
    }
    Text(
        text = "Чёрный экран вместо фильма",
        color = Oblik.navy,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
    Text(
        text = "Некоторые сервисы запрещают показывать свой экран. Откройте фильм прямо на телевизоре — или через «Видео и фото», если файл у вас в памяти.",
        color = Oblik.seryy,
        fontSize = 14.sp,
        lineHeight = 19.sp
    )
}
