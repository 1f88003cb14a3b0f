package com.melvivel.phone

import androidx.compose.runtime.MutableState
import com.melvivel.shared.QualitySettings
import kotlinx.coroutines.delay

// While the quality dialog is open, keeps its state in sync with the stored settings.
suspend fun qualityPollingLoop(
    activity: MainActivity,
    qualityOpen: MutableState<Boolean>,
    quality: MutableState<QualitySettings>,
    autoTuneOn: MutableState<Boolean>,
    fpsNow: MutableState<Int>,
    captureNow: MutableState<Int>,
    mirrored: MutableState<Boolean>,
    rastyanutNow: MutableState<Boolean>
) {
    // Only checked once: after this point the loop never looks at qualityOpen again and runs until
    // its coroutine is cancelled.
    if (!qualityOpen.value) {
        return
    }
    // Loaded before the first delay so the open dialog shows stored values immediately;
    // rastyanutNow is first read inside the loop, up to 500 ms later.
    quality.value = QualityStore.load(activity)
    autoTuneOn.value = QualityStore.loadAutoTune(activity)
    fpsNow.value = QualityStore.loadFps(activity)
    captureNow.value = QualityStore.loadCaptureMax(activity)
    mirrored.value = QualityStore.loadMirrored(activity)
    while (true) {
        // Changes saved elsewhere reach these states within about half a second.
        delay(500L)
        val settings = QualityStore.load(activity)
        if (settings != quality.value) {
            quality.value = settings
        }
        val loadFps = QualityStore.loadFps(activity)
        if (loadFps != fpsNow.value) {
            fpsNow.value = loadFps
        }
        val loadCaptureMax = QualityStore.loadCaptureMax(activity)
        if (loadCaptureMax != captureNow.value) {
            captureNow.value = loadCaptureMax
        }
        val loadMirrored = QualityStore.loadMirrored(activity)
        if (loadMirrored != mirrored.value) {
            mirrored.value = loadMirrored
        }
        val loadRastyanut = QualityStore.loadRastyanut(activity)
        if (loadRastyanut != rastyanutNow.value) {
            rastyanutNow.value = loadRastyanut
        }
        val loadAutoTune = QualityStore.loadAutoTune(activity)
        if (loadAutoTune != autoTuneOn.value) {
            autoTuneOn.value = loadAutoTune
        }
    }
}
