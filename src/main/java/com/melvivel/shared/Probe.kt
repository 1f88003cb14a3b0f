package com.melvivel.shared

/**
 * Чистый алгоритм зонда: по итогам окна решает, держать, снизить или
 * поднять битрейт.
 */
object Probe {

    enum class Verdict { Hold, Down, Up }

    data class Decision(
        val verdict: Verdict,
        val bitrateKbps: Int,
        val why: String,
    )

    /** Отправка кадра от стольких мс и дольше делает окно плохим. */
    const val BAD_SEND_MS = 100
    const val BAD_WINDOWS_TO_LOWER = 2
    const val CLEAN_WINDOWS_TO_RAISE = 6
    private const val DOWN_STEP = 0.75
    private const val UP_STEP = 1.18

    /**
     * @param current      текущий битрейт, кбит/с
     * @param maxSendMs    самая долгая отправка кадра за окно, мс
     * @param dropsGrew    сколько кадров телевизор потерял за окно
     * @param cleanWindows чистых окон подряд
     * @param ceiling      потолок битрейта, кбит/с
     * @param floor        пол битрейта, кбит/с
     * @param badWindows   плохих окон подряд
     */
    fun decide(
        current: Int,
        maxSendMs: Long,
        dropsGrew: Long,
        cleanWindows: Int,
        ceiling: Int,
        floor: Int,
        badWindows: Int = BAD_WINDOWS_TO_LOWER,
    ): Decision {
        // A window is bad if the slowest send took 100 ms or more, or if any frame was dropped.
        val bad = maxSendMs >= BAD_SEND_MS || dropsGrew > 0
        return when {
            // Lowering needs at least two bad windows in a row. The default lets a caller that
            // omits the count lower at once.
            bad && badWindows >= BAD_WINDOWS_TO_LOWER -> {
                // For example, 4000 kbps drops to 3000. When the floor stops the drop, the result
                // is Hold.
                val lowered = maxOf((current * DOWN_STEP).toInt(), floor)
                if (lowered >= current) Decision(
                    Verdict.Hold, current,
                    "канал не тянет, но ниже " +
                        floor +
                        " кбит смысла нет",
                )
                else Decision(
                    Verdict.Down, lowered,
                    if (maxSendMs >= BAD_SEND_MS)
                        "отправка кадра " + maxSendMs + " мс"
                    else "телевизор потерял " + dropsGrew + " кадров",
                )
            }
            cleanWindows >= CLEAN_WINDOWS_TO_RAISE && current < ceiling -> {
                // For example, 4000 kbps rises to 4720, capped at the ceiling.
                val raised = minOf((current * UP_STEP).toInt(), ceiling)
                if (raised <= current) Decision(
                    Verdict.Hold, current, "уже у потолка",
                )
                else Decision(
                    Verdict.Up, raised,
                    cleanWindows.toString() + " окон подряд без заторов",
                )
            }
            else -> Decision(Verdict.Hold, current, "канал здоров")
        }
    }

}
