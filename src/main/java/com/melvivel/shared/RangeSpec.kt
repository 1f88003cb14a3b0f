package com.melvivel.shared

/**
 * Диапазон байтов для ответа на запрос.
 */
sealed class RangeSpec {
    /**
     * Both ends are inclusive: start 0, endIncl 99 covers 100 bytes.
     */
    data class Range(val start: Long, val endIncl: Long) : RangeSpec()

    /** Запрошенный диапазон удовлетворить нельзя. */
    object Unsatisfiable : RangeSpec()
}
