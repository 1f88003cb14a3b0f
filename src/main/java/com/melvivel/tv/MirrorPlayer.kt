package com.melvivel.tv

import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Nanosecond values: 20 ms, 10 s, 50 ms and 3 s. MAX_QUEUE_BYTES is 4 × 1024 × 1024.
 */
private const val CATCH_UP_STEP_NS = 20_000_000L
private const val HEAL_COOLDOWN_NS = 10_000_000_000L
private const val HOPELESS_LAG_MS = 2500L
private const val LAG_SLACK_MS = 120L
private const val MAX_QUEUE_BYTES = 4_194_304
private const val OUTPUT_LEAD_NS = 50_000_000L
private const val RENDER_LEAD_NS = 50_000_000L
private const val SAMPLE_RATE = 44100
private const val STUCK_LIMIT_NS = 3_000_000_000L

/**
 * Показ экрана телефона на этом ТВ. Картинка и звук идут через [TvPeer] в его
 * SurfaceViewRenderer ([DiagServer.zerkalo]); здесь — то, что об этом показе читают
 * экран [MirrorScreen] и [TvSession]. Задержку картинки [TvSession] ставит через
 * [TvPeer.zaderzhkaPokaza], числа приёма шлёт [MainActivity] из [TvPeer.statsNumbers].
 */
class MirrorPlayer(
    width: Int,
    height: Int,
    renderLeadNs: Long,
    audioTrimMs: Int,
    autoSync: Boolean,
    onAutoSync: (autoDelayMs: Int, ok: Boolean) -> Unit,
    onStats: (fps: Double, dropped: Long, freezes200: Int, freezes500: Int, maxGapMs: Int,
              jitterMs: Int, latencyMs: Int, queueBytes: Int, audioGaps: Int) -> Unit,
) {
    /** Размер картинки телефона (ширина, высота): по нему экран держит пропорции. */
    val videoSize: StateFlow<Pair<Int, Int>> = MutableStateFlow(width to height)

    /** Отразить картинку по горизонтали — на рендерере зеркала. */
    var mirrored = false
        set(value) {
            field = value
            DiagServer.zerkalo?.setMirror(value)
        }

    /** Поверхность экрана: картинка рисуется в рендерере [TvPeer], сюда ей идти нечему. */
    fun attachSurface(surface: Surface) = Unit

    fun detachSurface() = Unit

    /** Подстройка на лету: задержку картинки [TvSession] передаёт в [TvPeer], звук сводит телефон. */
    fun retune(renderLeadMs: Int, audioTrimMs: Int, autoSync: Boolean) = Unit

    /** Связку [TvPeer] отпускает [TvSession] ([TvPeer.otpustit]); своего тут держать нечего. */
    fun release() = Unit
}
