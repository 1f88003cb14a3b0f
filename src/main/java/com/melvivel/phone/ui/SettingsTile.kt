/*
 * Holds a composable lambda that draws the settings tile by passing MiniNiz a Tune icon, caption
 * and Oblik colours.
 */
package com.melvivel.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable

internal val SettingsTile: @Composable () -> Unit = {
    MiniNiz(
        Icons.Default.Tune,
        "Настройки",
        Oblik.krugNastroyki,
        Oblik.terrakotaTekst
    )
}
