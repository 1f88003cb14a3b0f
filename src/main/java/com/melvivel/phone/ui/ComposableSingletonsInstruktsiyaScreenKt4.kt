package com.melvivel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The ColumnScope receiver means this can only be called from inside a ColumnScope, such as a
 * Column's content.
 */
@Composable
internal fun ColumnScope.ComposableSingletonsInstruktsiyaScreenKt4() {
                // Same drawing as ComposableSingletonsInstruktsiyaScreenKt3. Each caption piece
                // ends in a space so the words stay apart once joined.
                Primer(
                    risunok = { MiniKrug("Видео\nи фото", Oblik.krugFaily) },
                    podpis  = { "Фильм, видео или фото из памяти телефона лучше " +
                        "открыть здесь: файл уйдёт на телевизор оригиналом, " +
                        "без потери качества." },
                )
}
