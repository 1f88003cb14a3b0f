package com.melvivel.phone

import kotlinx.coroutines.delay

// Обновляем строку режимов раз в секунду.
suspend fun obnovitStrokuEverySecond(activity: MainActivity) {
    // Never ends by itself; stops only when the calling coroutine is cancelled.
    while (true) {
        Rezhimy.obnovitStroku(activity)
        delay(1000)
    }
}
