/*
 * Renders one Abzats paragraph saying the link drops when MelviVel is minimised or closed, and how
 * to reconnect.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val ConnectedNote: @Composable ColumnScope.() -> Unit = {
    Abzats(
        "Свернули MelviVel на телевизоре или закрыли его на телефоне (смахнули из недавних) — связь прерывается. Чтобы продолжить, снова нажмите плашку и «Подключиться»."
    )
}
