package com.melvivel.phone.ui

import androidx.compose.runtime.Composable

@Composable
internal fun ComposableSingletonsInstruktsiyaScreenKt9() {
    // TelefonNaboku is called here with no arguments.
    TelefonNaboku()
}
