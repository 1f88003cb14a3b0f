/*
 * Draws three equal-width gauges in one row for frames, throughput and signal, each given a
 * caption, a value string and an equal weight. Rates are formatted with the supplied locale, and
 * any missing or non-positive value shows a dash.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Три маленьких прибора трансляции в один ряд: кадры, поток и сигнал.
 * Пока значения нет, вместо цифры показывается тире.
 */
@Composable
internal fun KinozalPriborySection(
    sentFps: Double,
    sentMbit: Double,
    signal: Int?,
    ru: Locale,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A rate of 0.0 or below shows a dash; 29.97 rounds to one decimal as 30.0, with the
        // decimal separator taken from ru.
        Pribor("КАДРЫ", if (sentFps > 0.0) "%.1f".format(ru, sentFps) else "—", Modifier.weight(1f))
        Pribor("ПОТОК", if (sentMbit > 0.0) "%.1f".format(ru, sentMbit) else "—", Modifier.weight(1f),
            sub = "Мбит")
        // A reading of -67 is negated to 67 and written after a typographic minus as "−67"; null
        // shows a dash.
        Pribor("СИГНАЛ", signal?.let { "−${-it}" } ?: "—", Modifier.weight(1f),
            sub = "дБм")
    }
}
