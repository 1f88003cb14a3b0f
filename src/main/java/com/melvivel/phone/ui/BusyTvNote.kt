/*
 * Renders one Abzats paragraph saying a TV showing one phone turns a second phone away until the
 * first disconnects.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val BusyTvNote: @Composable ColumnScope.() -> Unit = {
    Abzats(
        "Пока телевизор показывает с одного телефона, другой к нему не подключится — увидит «Телевизор занят другим телефоном». Первый отключился — можно."
    )
}
