/*
 * Resets Oblik.kistOkna to null when the owning disposable effect is disposed.
 */
package com.melvivel.phone.ui

import androidx.compose.runtime.DisposableEffectResult

class HomeScreenOnDispose : DisposableEffectResult {
    override fun dispose() {
        Oblik.kistOkna.value = null
    }
}
