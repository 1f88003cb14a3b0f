package com.melvivel.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.runtime.Composable

@Composable
internal fun ComposableSingletonsInstruktsiyaScreenKt6() {
                    // The three colours all come from the fialka family.
                    // ComposableSingletonsInstruktsiyaScreenKt8 passes these same values
                    // positionally.
                    MiniRezhim(
                        tekst = "Игры",
                        ikonka = Icons.Default.SportsEsports,
                        cvetTekst = Oblik.fialkaTekst,
                        cvetFon = Oblik.fialkaFon,
                        cvetRamka = Oblik.fialkaRamka,
                    )
}
