package com.melvivel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ComposableSingletonsInstruktsiyaScreenKt8() {
            // The arguments are positional, so they must keep the order tekst, ikonka, cvetTekst,
            // cvetFon, cvetRamka.
            Primer(
                risunok = { MiniRezhim("Кино",
                        Icons.Default.Movie, Oblik.terrakotaTekst,
                        Oblik.terrakotaFon, Oblik.terrakotaRamka) },
                podpis  = { "Плавно и чётко, звук ждёт картинку — губы " +
                    "вровень." },
            )
            // Keep the same order as the call above, with colours only from the fialka family.
            Primer(
                risunok = { MiniRezhim("Игры",
                        Icons.Default.SportsEsports, Oblik.fialkaTekst,
                        Oblik.fialkaFon, Oblik.fialkaRamka) },
                podpis  = { "Кадр сразу, без задержки." },
            )
            // The first caption piece ends in a space so the two pieces stay apart when joined.
            Primer(
                risunok = { MiniRezhim("Слайды",
                        Icons.Default.Slideshow, Oblik.myodTekst,
                        Oblik.myodFon, Oblik.myodRamka) },
                podpis  = { "Самая чёткая картинка — фото, документы, " +
                    "презентации." },
            )

            // This paragraph comes after all three examples so it reads as a note on the whole
            // set.
            Abzats(
                "Выбранный режим заливается сине-зелёным. Сменить можно прямо во время показа.",
            )
}
