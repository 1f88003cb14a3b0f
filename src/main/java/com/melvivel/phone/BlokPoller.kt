package com.melvivel.phone

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun blokPoller(scope: ProduceStateScope<Boolean>) {
    // Runs until the producing coroutine is cancelled, re-reading every five seconds.
    while (true) {
        scope.value = Dostup.blok()
        delay(5_000)
    }
}
