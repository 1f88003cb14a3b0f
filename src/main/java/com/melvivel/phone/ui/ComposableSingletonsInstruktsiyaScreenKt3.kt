package com.melvivel.phone.ui

import androidx.compose.runtime.Composable

@Composable
internal fun ComposableSingletonsInstruktsiyaScreenKt3() {
    // The "\n" keeps the caption on two lines. ComposableSingletonsInstruktsiyaScreenKt4 repeats
    // these same arguments.
    MiniKrug(
        podpis = "Видео\nи фото",
        rez = Oblik.krugFaily,
    )
}
