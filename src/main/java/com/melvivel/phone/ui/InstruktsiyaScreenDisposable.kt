package com.melvivel.phone.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Сбрасывает кисть фона окна, когда экран инструкции уходит из композиции.
 */
internal class InstruktsiyaScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        // Null marks the brush as unset, and readers of this state recompose.
        Oblik.kistOkna.value = null
    }
}
