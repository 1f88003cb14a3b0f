package com.melvivel.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Иконки верхней панели экрана библиотеки, окрашенные в [Oblik.navy].
 */
object `ComposableSingletons$LibraryScreenKt` {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
     * leading edge.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            tint = Oblik.navy,
        )
    }

    /**
     * The icon shows no text, so this description is its only label for screen readers.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.UploadFile,
            contentDescription = "WiFi-флешка: отправить файл",
            tint = Oblik.navy,
        )
    }

    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = "Настройки",
            tint = Oblik.navy,
        )
    }
}
