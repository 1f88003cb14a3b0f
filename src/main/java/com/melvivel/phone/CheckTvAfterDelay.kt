package com.melvivel.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

// Через 20 секунд проверяем: если блокировки нет, телевизоров не видно и ни
// один ещё не находился — показываем подсказку про телевизор.
suspend fun checkTvAfterDelay(
    activity: MainActivity,
    blokSeichas: State<Boolean>,
    podskazkaTv: MutableState<Boolean>,
) {
    delay(20_000)
    if (blokSeichas.value) return
    if (activity.discovery.endpoints.value.isEmpty()) {
        // A TV seen earlier keeps the hint hidden even when none is visible now.
        if (!activity.discovery.tvBylNayden()) {
            podskazkaTv.value = true
        }
    }
}
