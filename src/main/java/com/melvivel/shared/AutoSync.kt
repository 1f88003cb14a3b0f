package com.melvivel.shared

import kotlin.math.abs

/**
 * Автосинхронизация звука с показанными кадрами: по каждому кадру
 * меряется, сколько ещё осталось до звука (audioDue минус момент показа),
 * по кадрам берётся медиана, а итоговая задержка складывается из неё,
 * хвоста SOUND_PATH_LAG_MS и ручной поправки.
 */
object AutoSync {

    /** Сколько пакетов меряем. */
    const val MEASURE_PACKETS = 5

    /** Добавочный хвост пути звука, прибавляется к автомату в combine(). */
    const val SOUND_PATH_LAG_MS = 50

    /** Измерение больше этого по модулю считаем негодным и отбрасываем. */
    const val MAX_PLAUSIBLE_MS = 5_000

    /** @return autoDelayMs из одного кадра или null, если измерение негодно. */
    fun delayFor(audioDueNs: Long, nowNs: Long): Int? {
        // Integer division truncates toward zero, so 1_999_999 ns gives 1 ms and -1_999_999 ns
        // gives -1 ms.
        val ms = (audioDueNs - nowNs) / 1_000_000
        // The range check runs before the clamp, so a frame 3 s past its sound gives 0, while 6 s
        // either way gives null.
        return ms.takeIf { abs(it) <= MAX_PLAUSIBLE_MS }?.coerceAtLeast(0)?.toInt()
    }

    /** Медиана; null-значения отбрасываются. */
    fun median(values: List<Int?>): Int? {
        val sorted = values.filterNotNull().sorted()
        if (sorted.isEmpty()) return null
        val mid = sorted.size / 2
        // An even count averages the two middle values with integer division: [10, 21] gives 15.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
    }

    /** Итоговая задержка трека: автомат + хвост звука + ручная поправка, не меньше нуля. */
    fun combine(autoDelayMs: Int?, trimMs: Int): Int =
        if (autoDelayMs == null) trimMs.coerceAtLeast(0)
        else (autoDelayMs + SOUND_PATH_LAG_MS + trimMs).coerceAtLeast(0)
}
