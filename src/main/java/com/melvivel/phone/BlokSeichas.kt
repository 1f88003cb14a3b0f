package com.melvivel.phone

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

// Refreshes the block state once a second.
suspend fun ProduceStateScope<Boolean>.blokSeichas() {
    while (true) {
        // Read before the delay, so the first value appears immediately.
        this.value = Dostup.blok()
        delay(1000L)
    }
}
