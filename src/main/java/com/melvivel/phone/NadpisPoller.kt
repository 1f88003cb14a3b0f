package com.melvivel.phone

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun nadpisPoller(scope: ProduceStateScope<String?>) {
    while (true) {
        // Null while Dostup.nadpis is unset; re-read every five seconds until cancelled.
        scope.value = Dostup.nadpis?.invoke()
        delay(5_000)
    }
}
