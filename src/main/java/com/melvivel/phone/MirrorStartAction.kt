package com.melvivel.phone

import android.util.Log
import com.melvivel.shared.MirrorStart
import com.melvivel.shared.Rezhim

/**
 * Запустить зеркало: загружает настройки качества из хранилища и отправляет
 * телевизору команду запуска с ними.
 */
internal class MirrorStartAction(
    private val activity: MainActivity,
    private val width: Int,
    private val height: Int,
) {
    suspend fun run() {
        // Settings are loaded on every start, so saved changes apply to the next session.
        val quality = QualityStore.load(activity)
        // Integer division: 2500 kbps is logged as 2 Мбит.
        Log.i("MelviVel", "-> MirrorStart ${width}x$height, ${quality.bitrateKbps / 1000} Мбит, " +
            "сглаживание ${quality.renderLeadMs} мс, подстройка ${quality.audioTrimMs} мс, " +
            "автосведение ${if (quality.autoSyncEnabled) "вкл" else "выкл"}")
        // Arguments are positional, so their order must match MirrorStart's parameters.
        activity.client.send(
            MirrorStart(
                width,
                height,
                true,
                DemoQuotaStore.isDemo(),
                quality.renderLeadMs,
                quality.audioTrimMs,
                quality.autoSyncEnabled,
                QualityStore.loadMirrored(activity),
                Rezhimy.vybran.value == Rezhim.KINO,
            ),
        )
    }
}
