package com.melvivel.shared

/**
 * Автоматический выбор качества захвата. Здесь — только чистые шаги и пороги:
 * когда снижать, когда поднимать; само измерение (кадры, дропы) — снаружи.
 */
object AutoTune {

    /** Ступени стороны захвата (длинная сторона). */
    val STEPS = listOf(960, 1280, 1600, 1920, 2560, 3840)

    /** Ступени частоты кадров для шага вниз. */
    val FPS_STEPS = listOf(30, 60)

    /** Прежний потолок стороны захвата по умолчанию. */
    @Deprecated("Отменён 07.09.2026 — см. разбор выше. Оставлен, чтобы не потерять историю.")
    const val ZAVODSKOY_POTOLOK = 1280

    /** Длинная сторона экрана ТВ, если она неизвестна. */
    const val ASSUMED_TV_LONG_SIDE = 1920

    /** Наибольшая ступень, не превышающая ни сторону телефона, ни сторону экрана ТВ. */
    fun pickCapture(phoneLongSide: Int, tvLongSide: Int): Int {
        val cap = minOf(
            phoneLongSide,
            if (tvLongSide > 0) tvLongSide else ASSUMED_TV_LONG_SIDE,
        )
        // A cap below 960 (for example a 720 phone side) still returns 960, which exceeds the cap.
        // With TV side 0 and phone 2400 the cap is 1920.
        return STEPS.lastOrNull { it <= cap } ?: STEPS.first()
    }

    /** Округление стороны вниз до кратной 16. */
    fun align16(side: Int): Int = side / 16 * 16

    /** Один шаг вниз — если есть куда. */
    fun stepDown(capture: Int): Int {
        val i = STEPS.indexOfLast { it <= capture }
        // A capture between steps first snaps to the step below it, then moves one lower: 1500
        // goes to 960, not 1280. Anything at or below 960 gives 960.
        return if (i > 0) STEPS[i - 1] else STEPS.first()
    }

    /**
     * Битрейт под ступень захвата; при частоте выше 30 — в полтора раза больше,
     * но не выше 100 000.
     */
    fun bitrateFor(capture: Int, fps: Int = 30): Int {
        // Off-step captures price as the step below: 1500 is billed as 1280, giving 8000. Anything
        // under 960 gives 5000.
        val base = when (STEPS.lastOrNull { it <= capture } ?: STEPS.first()) {
            960 -> 5_000
            1280 -> 8_000
            1600 -> 12_000
            1920 -> 16_000
            2560 -> 24_000
            else -> 40_000
        }
        // 1920 at 60 fps gives 24_000; the largest base at 60 fps gives 60_000.
        return (if (fps > 30) base * 3 / 2 else base).coerceAtMost(100_000)
    }

    /** Шаг вверх — ×1.25, не выше потолка. */
    fun raiseBitrate(current: Int, ceiling: Int): Int =
        (current * 5 / 4).coerceAtMost(ceiling)

    // ── Частота кадров ──

    /** Полоса кандидатов частоты кадров. */
    val FPS_CHOICES = listOf(24, 30, 48, 60, 90, 120)

    /** Кандидаты не выше частоты экрана (неизвестная считается 60). */
    fun fpsChoicesFor(screenHz: Int): List<Int> {
        val top = if (screenHz <= 0) 60 else screenHz
        // The fallback applies only for screenHz 1..23 and then offers 24 above the screen rate. A
        // 50 Hz screen gives 24, 30 and 48.
        return FPS_CHOICES.filter { it <= top }.ifEmpty { listOf(FPS_CHOICES.first()) }
    }

    /** Ближайшая меньшая ступень частоты, иначе самая нижняя. */
    fun stepDownFps(fps: Int): Int =
        FPS_STEPS.lastOrNull { it < fps } ?: FPS_STEPS.first()

    /** Приговор окна: принять, снизить захват или снизить битрейт. */
    enum class Verdict { ACCEPT, LOWER_CAPTURE, LOWER_BITRATE }

    const val FPS_FLOOR_SHARE = 0.7     // ниже этой доли целевой частоты — снижать захват
    const val MAX_DROPPED_SHARE = 0.02  // больше этой доли дропов — снижать битрейт

    // Watchdog: снижает при доле дропов выше WATCHDOG_DROP_SHARE,
    // поднимает после RAISE_AFTER_CLEAN_WINDOWS чистых окон подряд.
    const val WATCHDOG_DROP_SHARE = 0.03
    const val RAISE_AFTER_CLEAN_WINDOWS = 6

    /** Судья окна: сначала частота, потом дропы. */
    fun judge(sentFps: Double, targetFps: Int, droppedShare: Double): Verdict = when {
        // Low frame rate wins even when drops are also high. With a target of 60 the floor is 42.0
        // fps.
        sentFps < targetFps * FPS_FLOOR_SHARE -> Verdict.LOWER_CAPTURE
        droppedShare > MAX_DROPPED_SHARE -> Verdict.LOWER_BITRATE
        else -> Verdict.ACCEPT
    }

    /** Шаг вниз — ×3/4, не ниже пола (по умолчанию 4000). */
    fun lowerBitrate(current: Int, floor: Int = 4_000): Int =
        (current * 3 / 4).coerceAtLeast(floor)

    /** Доля дропов за окно (0..1); без показанных кадров или дропов — 0. */
    fun droppedShare(droppedInWindow: Long, shownInWindow: Double): Double {
        // The result is clamped to 1, unlike the watchdog check below.
        if (shownInWindow < 1.0 || droppedInWindow <= 0L) return 0.0
        return (droppedInWindow.toDouble() / shownInWindow).coerceIn(0.0, 1.0)
    }

    /** Watchdog: снижать, если дропов больше 3%. */
    fun watchdogShouldLower(droppedInWindow: Long, shownInWindow: Double): Boolean {
        if (shownInWindow < 1.0) return false
        // Stricter than judge: 3 drops per 100 shown pass here but lower in judge. 4 per 100 lower
        // here.
        return droppedInWindow.toDouble() / shownInWindow > WATCHDOG_DROP_SHARE
    }

    /** Watchdog: 6 чистых окон и ниже потолка — можно встать на ступень выше. */
    fun watchdogShouldRaise(cleanWindows: Int, current: Int, ceiling: Int): Boolean =
        cleanWindows >= RAISE_AFTER_CLEAN_WINDOWS && current < ceiling
}
