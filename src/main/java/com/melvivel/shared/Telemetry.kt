package com.melvivel.shared

/**
 * Телеметрия одного сеанса: отчёт раз в окно, по умолчанию каждые пять секунд.
 */
class Telemetry(private val windowMs: Long = 5_000) {
    /**
     * Stays 0 until startedAt, so a tick before it sees a very long first window.
     */
    private var windowStart = 0L

    private var frames = 0
    private var keyFrames = 0
    private var bytes = 0L
    private var maxSendMs = 0L
    private var maxDepth = -1     // наибольшая глубина очереди при отправке; -1 = ещё не мерили
    private var maxEncodeMs = 0L  // наибольшее время кодирования кадра
    private var skipped = 0       // кадров, пропущенных экраном
    private var failed = 0        // неудачных отправок
    private var audioPeak = -1    // пиковая амплитуда звука за окно, -1 = ещё не мерили

    /** Максимум отправки кадра за последнее закрытое окно. */
    @Volatile
    var lastMaxSendMs: Long = 0L
        private set

    @Synchronized
    fun startedAt(now: Long) {
        windowStart = now
        reset()
    }

    /** Один снятый кадр: размер, ключевой ли он и время его отправки. */
    @Synchronized
    fun frame(bytes: Int, key: Boolean, sendMs: Long) {
        frames++
        if (key) keyFrames++
        this.bytes += bytes
        // sendTook feeds the same maximum, so both sources count toward one figure.
        if (sendMs > maxSendMs) maxSendMs = sendMs
    }

    /** Время отправки кадра и глубина очереди в этот момент. */
    @Synchronized
    fun sendTook(ms: Long, depth: Int) {
        if (ms > maxSendMs) maxSendMs = ms
        if (depth > maxDepth) maxDepth = depth
    }

    @Synchronized
    fun encodeTook(ms: Long) {
        if (ms > maxEncodeMs) maxEncodeMs = ms
    }

    @Synchronized
    fun frameSkipped(count: Int) {
        // A count of zero or less still counts as one skipped frame.
        skipped += count.coerceAtLeast(1)
    }

    @Synchronized
    fun sendFailed() {
        failed++
    }

    /** Пиковая амплитуда очередного куска звука. */
    @Synchronized
    fun audio(peak: Int) {
        if (peak > audioPeak) audioPeak = peak
    }

    /** Закрыть окно, если истекло, и вернуть сводку. null — окно ещё идёт. */
    @Synchronized
    fun tick(now: Long, env: Env?): String? {
        val elapsed = now - windowStart
        if (elapsed < windowMs) return null

        // Rates use the actual elapsed time, not windowMs: 150 frames over 5000 ms gives 30.0
        // frames/s, and 2,500,000 bytes gives 4.0 Mbit.
        val seconds = elapsed / 1000.0
        val fps = frames / seconds
        val mbps = bytes * 8 / seconds / 1_000_000
        // Integer division, truncated to whole KB; 0 when there were no frames.
        val kbPerFrame = if (frames > 0) bytes / frames / 1024 else 0L

        val parts = mutableListOf(
            "телефон: снял %.1f кадров/с, %.1f Мбит, кадр %d КБ, ключевых %d, отправка макс %d мс"
                .format(fps, mbps, kbPerFrame, keyFrames, maxSendMs),
        )
        if (maxEncodeMs > 0) parts.add("кодирование макс $maxEncodeMs мс")
        if (skipped > 0) parts.add("пропущено экраном $skipped")
        if (maxDepth >= 0) parts.add("очередь макс $maxDepth")
        if (failed > 0) parts.add("не ушло $failed")
        // The peak is scaled to 32767, so a peak of 16384 shows as 50%.
        if (audioPeak >= 0) parts.add("звук ${audioPeak * 100 / 32767}%")
        env?.let { parts.add(it.describe()) }

        // Set before reset and marked volatile, so it can be read without the lock.
        lastMaxSendMs = maxSendMs
        // The next window counts from now, so a late tick does not shorten it.
        windowStart = now
        reset()
        return parts.joinToString(" | ")
    }

    private fun reset() {
        frames = 0
        keyFrames = 0
        bytes = 0
        maxSendMs = 0
        failed = 0
        audioPeak = -1
        maxDepth = -1
        maxEncodeMs = 0
        skipped = 0
    }

    companion object {
        /** Одна строка про сеанс: кто, на чём, каким кодировщиком, с какими настройками. */
        fun sessionHeader(
            app: String, device: String, android: String,
            encoder: String, hardware: Boolean,
            size: String, settings: String, tv: String,
        ): String = buildString {
            append("сеанс: $app · $device, Android $android · кодировщик $encoder ")
            append(if (hardware) "(железный)" else "(программный)")
            append(" · экран $size · $settings · ТВ $tv")
        }
    }
}
