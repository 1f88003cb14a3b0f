package com.melvivel.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

// Пока идёт показ, раз в полсекунды сверяем флаг отражения с сохранённым значением.
suspend fun syncMirrored(
    activity: MainActivity,
    mirroring: State<Boolean>,
    mirrored: MutableState<Boolean>,
) {
    // Checked once per pass, so syncing stops within 500 ms after mirroring ends.
    while (mirroring.value) {
        val fromStore = QualityStore.loadMirrored(activity)
        if (fromStore != mirrored.value) mirrored.value = fromStore
        delay(500)
    }
}
