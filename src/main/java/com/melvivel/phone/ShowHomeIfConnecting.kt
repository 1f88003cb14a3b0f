package com.melvivel.phone

import androidx.compose.runtime.MutableState

// Если телевизор уже известен, а открыт экран подключения — возвращаемся на главный.
fun showHomeIfConnecting(tvName: String?, screen: MutableState<Screen>) {
    // Other screens stay as they are; only CONNECT is replaced.
    if (tvName != null && screen.value == Screen.CONNECT) screen.value = Screen.HOME
}
