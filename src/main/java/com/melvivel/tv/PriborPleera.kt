package com.melvivel.tv

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

import com.melvivel.shared.DiagLog

/**
 * Диагностика проигрывателя (Media3): пассивный слушатель событий плеера
 * и сводная строка чисел плеера для тихого снимка.
 *
 * Пока приборы выключены, слушатель пишет в [DiagLog] только ошибки плеера,
 * а [snyatIObnulit] возвращает null.
 */
object PriborPleera {

    /**
     * While false, the listener logs only player errors, dropped-frame and bitrate marks are
     * ignored, and snyatIObnulit always returns null.
     */
    private const val PRIBORY = false

    // ── пишется из потока плеера, читается в такте замера ───────────────────

    internal var zamiraniy = 0          // переходов в STATE_BUFFERING с начала такта

    internal var zamiraniyMs = 0L       // всего мс в STATE_BUFFERING с начала такта

    internal var samoyeDolgoyeMs = 0L   // самое долгое замирание, мс

    private var vybrosheno = 0      // выброшенных кадров с начала такта
    private var bitrate = 0L        // последний отмеченный битрейт, бит/с

    internal var shirina = 0            // размер кадра

    internal var vysota = 0

    internal var sobytiy = 0          // переходов в STATE_READY с последнего sbros()

    @Volatile
    private var rezhim = "—"            // «файл» / «буферизованное зеркало (HLS)»

    @Volatile
    internal var zamiraniyNachalo = 0L  // с какого мига плеер в STATE_BUFFERING

    fun nachalo(url: String, vid: String) {
        // Only a URL ending exactly in ".m3u8" counts as HLS. Anything after that suffix, such as
        // a query string, makes it "файл".
        rezhim = if (url.endsWith(".m3u8")) "буферизованное зеркало (HLS)" else "файл"
        sbros()
        DiagLog.add("ПЛЕЕР: команда играть — $rezhim, $vid, $url")
    }

    fun sbros() {
        zamiraniy = 0; zamiraniyMs = 0; samoyeDolgoyeMs = 0
        // Frame size, bitrate and mode survive this reset, so a snapshot shows the previous
        // stream's values until new ones arrive.
        vybrosheno = 0; sobytiy = 0; zamiraniyNachalo = 0
    }

    // ── слушатель событий (вешается на плеер) ───────────────────────────────

    fun slushatel(): Player.Listener = object : Player.Listener {

        override fun onPlaybackStateChanged(state: Int) {
            if (!PRIBORY) return
            val sejchas = System.currentTimeMillis()
            when (state) {
                Player.STATE_BUFFERING -> {
                    // A second BUFFERING before READY restarts the interval, so the earlier wait
                    // never reaches zamiraniyMs.
                    zamiraniyNachalo = sejchas
                    zamiraniy++
                    // Замирания идут только в тихий свод.
                }
                Player.STATE_READY -> {
                    // Zero means no stall is open. A READY without a preceding BUFFERING adds no
                    // time.
                    if (zamiraniyNachalo != 0L) {
                        val dlina = sejchas - zamiraniyNachalo
                        zamiraniyMs += dlina
                        if (dlina > samoyeDolgoyeMs) samoyeDolgoyeMs = dlina
                        zamiraniyNachalo = 0L
                    }
                    sobytiy++
                    // Первое «показываю» после sbros() — сразу в журнал.
                    if (sobytiy == 1) DiagLog.add("ПЛЕЕР: поток открылся, показываю")
                }
                // ENDED leaves an open stall open; only a later READY closes it.
                Player.STATE_ENDED -> DiagLog.add("ПЛЕЕР: поток кончился")
                // STATE_IDLE не пишется.
            }
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            if (!PRIBORY) return
            shirina = size.width; vysota = size.height
            DiagLog.add("ПЛЕЕР: кадр ${size.width}×${size.height}")
        }

        override fun onPlayerError(error: PlaybackException) {
            // This handler is not gated by PRIBORY, so errors are always logged.
            DiagLog.add("ПЛЕЕР: ошибка ${error.errorCodeName} — ${error.message}")
        }
    }

    // ── числа для тихого свода в такте замера ───────────────────────────────

    /** Добавить выброшенные кадры к счётчику такта. */
    fun otmetitVybroshennye(skolko: Int) {
        if (!PRIBORY) return
        vybrosheno += skolko
    }

    /** Последний измеренный битрейт для тихого свода. */
    fun otmetitBitrate(bps: Long) {
        if (!PRIBORY) return
        bitrate = bps
    }

    /**
     * Снять текущие числа плеера для строки тихого снимка и обнулить счётчики
     * такта. null — приборы выключены или плеер не играет.
     */
    fun snyatIObnulit(bufferMs: Long, idyot: Boolean): String? {
        if (!PRIBORY || !idyot) return null
        val rz = rezhim
        val z = zamiraniy
        val podrobnosti = if (z > 0) ", всего $zamiraniyMs мс, самое долгое $samoyeDolgoyeMs мс" else ""
        val v = vybrosheno
        val sh = shirina; val vy = vysota
        // A zero bitrate is left out. 4_500_000 bps shows as "4.5 Мбит", with the decimal
        // separator taken from the default locale.
        val bitrateStr = bitrate.takeIf { it > 0 }
            ?.let { bps -> " | поток ${"%.1f".format(bps / 1e6)} Мбит" }
            ?: ""
        val s = "ПЛЕЕР [$rz]" +
            " | замираний $z$podrobnosti" +
            " | выброшено $v" +
            " | кадр ${sh}×${vy}$bitrateStr" +
            " | запас буфера ${bufferMs / 1000.0} с"
        // sobytiy and an open stall survive this reset. A stall spanning two ticks is counted in
        // the first tick, and its time is added in the tick where READY arrives.
        zamiraniy = 0; zamiraniyMs = 0; samoyeDolgoyeMs = 0; vybrosheno = 0
        return s
    }
}
