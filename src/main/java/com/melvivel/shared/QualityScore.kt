package com.melvivel.shared

object QualityScore {

    /** Ожидаемый битрейт: 0.2 бита на пиксель кадра 16:9 за кадр, в пределах 4–40 Мбит/с. */
    fun expectedKbps(captureLongSide: Int, fps: Int): Int {
        // Height comes from integer division, e.g. 1920 gives 1080. The product is taken as Long.
        val pixels = captureLongSide.toLong() * (captureLongSide * 9 / 16)
        // Example: 1920×1080 × 30 fps × 0.2 / 1000 ≈ 12441 kbps. An fps of zero or below counts as
        // 1.
        val kbps = pixels * fps.coerceAtLeast(1) * 0.2 / 1000
        return kbps.toInt().coerceIn(4_000, 40_000)
    }

    /**
     * Оценка 1.0–5.0 плюс главная причина, если есть штраф. Замирание на 500 мс весит втрое
     * больше замирания на 200 мс.
     */
    fun of(
        freezes200: Int,
        freezes500: Int,
        latencyMs: Int,
        lostPercent: Double,
        jitterMs: Int,
        seconds: Int,
        bitrateKbps: Int = 0,
        expectedKbps: Int = 0,
        reconnects: Int = 0,
        audioGaps: Int = 0,
    ): Result {
        // This is the session length in minutes. Zero seconds counts as one second, so the
        // divisions below never hit zero.
        val perMin = maxOf(seconds, 1) / 60.0
        val frozen = minOf(2.5, 0.25 * (freezes200 / perMin) + 0.75 * (freezes500 / perMin))
        val laggy = minOf(1.2, maxOf(0, latencyMs - 200) / 700.0)
        val janky = minOf(0.7, maxOf(0, jitterMs - 20) / 100.0)
        val crumbly = minOf(1.0, lostPercent / 3.0)
        // Мыло: битрейт ниже ожидаемого — картинка страдает даже без замираний.
        val smeary = if (bitrateKbps in 1..<expectedKbps)
            // The penalty is three times the shortfall fraction, so half the expected bitrate
            // costs the full 1.5.
            minOf(1.5, (expectedKbps - bitrateKbps).toDouble() / expectedKbps * 3.0)
        else 0.0
        // Обрывы связи и провалы звука.
        val drops = minOf(1.5, reconnects * 0.75)
        val silent = minOf(0.8, audioGaps / perMin * 0.2)
        val score = (5.0 - frozen - laggy - janky - crumbly - smeary - drops - silent)
            .coerceIn(1.0, 5.0)
        val causes = listOf(
            "заморозки" to frozen,
            "задержка" to laggy,
            "рывки" to janky,
            "потери кадров" to crumbly,
            "мыло (битрейт занижен)" to smeary,
            "обрывы связи" to drops,
            "провалы звука" to silent,
        )
        // On a tie, maxBy keeps the earlier cause in the list.
        val worst = causes.maxBy { it.second }
        val why = if (worst.second < 0.1) "всё ровно" else "главная беда — ${worst.first}"
        // Truncates to one decimal rather than rounding: 3.97 becomes 3.9.
        return Result((score * 10).toInt() / 10.0, why)
    }

    data class Result(val value: Double, val why: String)
}
