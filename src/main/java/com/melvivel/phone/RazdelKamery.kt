/*
 * A camera-screen section supplies one composable Ekran that takes a key string and three
 * callbacks.
 */
package com.melvivel.phone

import androidx.compose.runtime.Composable

/**
 * Один раздел экрана «Камера».
 */
interface RazdelKamery {
    @Composable
    fun Ekran(
        klyuch: String,
        sozdayBlok: (String, String) -> Unit,
        nazad: () -> Unit,
        poked: () -> Unit,
    )
}
