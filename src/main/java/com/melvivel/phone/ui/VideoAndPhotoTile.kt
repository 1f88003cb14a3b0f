/*
 * Defines a composable lambda that hands MiniNiz a photo-library icon, its caption and two Oblik
 * colours.
 */
package com.melvivel.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable

internal val VideoAndPhotoTile: @Composable () -> Unit = {
    MiniNiz(
        Icons.Default.PhotoLibrary,
        "Видео и фото",
        Oblik.krugFaily,
        Oblik.tekstFaily
    )
}
