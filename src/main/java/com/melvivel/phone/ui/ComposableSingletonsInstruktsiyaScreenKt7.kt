package com.melvivel.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.runtime.Composable

@Composable
internal fun ComposableSingletonsInstruktsiyaScreenKt7() {
                    // The three colours all come from the myod family.
                    // ComposableSingletonsInstruktsiyaScreenKt8 passes these same values
                    // positionally.
                    MiniRezhim(
                        tekst = "Слайды",
                        ikonka = Icons.Default.Slideshow,
                        cvetTekst = Oblik.myodTekst,
                        cvetFon = Oblik.myodFon,
                        cvetRamka = Oblik.myodRamka,
                    )
}
