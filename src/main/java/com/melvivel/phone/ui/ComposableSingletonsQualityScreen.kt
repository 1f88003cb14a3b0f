package com.melvivel.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Лямбды экрана качества: иконка «Назад» и подпись кнопки разрешения.
 */
object `ComposableSingletons$QualityScreenKt` {

    /**
     * No tint is set, so the icon takes the content colour of its host.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Назад",
        )
    }

    /**
     * The RowScope receiver lets this label fill Row-based content slots, such as a button's.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            "Разрешить",
        )
    }
}
