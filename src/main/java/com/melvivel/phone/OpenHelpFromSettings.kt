package com.melvivel.phone

import androidx.compose.runtime.MutableState

// Если помощь запросили из настроек — открываем экран помощи и сбрасываем флаг.
fun openHelpFromSettings(pomoshchIzNastroek: MutableState<Boolean>, screen: MutableState<Screen>) {
    if (!pomoshchIzNastroek.value) return
    screen.value = Screen.POMOSHCH
    // Cleared after switching, so the request opens help only once.
    pomoshchIzNastroek.value = false
}
