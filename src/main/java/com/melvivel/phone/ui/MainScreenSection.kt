/*
 * Lays out three Primer entries in the calling column, each pairing a tile composable with a
 * lambda that returns its explanatory caption.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val MainScreenSection: @Composable ColumnScope.() -> Unit = {
    Primer(MainScreenTile) {
        "Главный экран: плашка телевизора, круги и режимы."
    }

    Primer(VideoAndPhotoTile) {
        "Файлы из памяти телефона — то же, что синий круг."
    }

    Primer(SettingsTile) {
        "Зеркальный переворот, растянуть на весь экран, тонкие настройки и подсказки."
    }
}
