package com.melvivel.phone

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// While the quality dialog is closed, picks up stretch and mirror changes from the stored settings.
suspend fun rastyanutMirroredLoop(
    activity: MainActivity,
    qualityOpen: MutableState<Boolean>,
    rastyanutNow: MutableState<Boolean>,
    mirrored: MutableState<Boolean>
) {
    // Never returns on its own; it stops only when its coroutine is cancelled.
    while (true) {
        delay(500L)
        // Skipped while the dialog is open, since qualityPollingLoop updates these two states
        // then.
        if (!qualityOpen.value) {
            val loadRastyanut = QualityStore.loadRastyanut(activity)
            if (loadRastyanut != rastyanutNow.value) {
                rastyanutNow.value = loadRastyanut
            }
            val loadMirrored = QualityStore.loadMirrored(activity)
            if (loadMirrored != mirrored.value) {
                mirrored.value = loadMirrored
            }
        }
    }
}
