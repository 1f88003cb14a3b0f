package com.melvivel.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Пока действует блокировка, подсказку про телевизор прячем.
fun hideTvHint(blokSeichas: State<Boolean>, podskazkaTv: MutableState<Boolean>) {
    // Only hides; clearing the lock never brings the hint back.
    if (!blokSeichas.value) return
    podskazkaTv.value = false
}
