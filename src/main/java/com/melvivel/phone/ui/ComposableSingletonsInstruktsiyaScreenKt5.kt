package com.melvivel.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable

@Composable
internal fun ComposableSingletonsInstruktsiyaScreenKt5() {
                    // The three colours all come from the terrakota family.
                    // ComposableSingletonsInstruktsiyaScreenKt8 passes these same values
                    // positionally.
                    MiniRezhim(
                        tekst = "Кино",
                        ikonka = Icons.Default.Movie,
                        cvetTekst = Oblik.terrakotaTekst,
                        cvetFon = Oblik.terrakotaFon,
                        cvetRamka = Oblik.terrakotaRamka,
                    )
}
