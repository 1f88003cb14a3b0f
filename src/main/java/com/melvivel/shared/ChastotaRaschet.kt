package com.melvivel.shared

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Подбор режима экрана ТВ под частоту кадров видео.
 */
object ChastotaRaschet {

    /** Окно замера частоты, мс. */
    const val OKNO_MS = 4_000L

    /** Время, за которое частота считается устоявшейся, мс. */
    const val USTOYALAS_MS = 8_000L

    /** Пауза после переключения, мс. */
    const val PAUZA_POSLE_MS = 20_000L

    /** Класс частоты кадров видео (24/25/30/50/60) или null. */
    fun klass(fps: Double): Int? = when {
        // Upper bounds are exclusive, and gaps such as 26..29 fps return null.
        fps >= 23.0 && fps < 24.5 -> 24
        fps >= 24.5 && fps < 25.7 -> 25
        fps >= 29.0 && fps < 30.8 -> 30
        fps >= 48.5 && fps < 51.0 -> 50
        fps >= 58.0 && fps < 61.0 -> 60
        else -> null
    }

    /**
     * Кратна ли частота экрана частоте кадров видео (с точностью 0.01).
     */
    fun kratna(hz: Float, kadry: Int): Boolean {
        if (hz <= 0f || kadry <= 0) return false
        val toch = hz / kadry
        val poln = toch.roundToInt()
        // 59.94 / 30 = 1.998 rounds to 2 and matches. 50 / 60 = 0.83 rounds to 1 and fails. Rates
        // below half the frame rate round to 0 and are rejected.
        return poln >= 1 && abs(toch - poln) < 0.01f
    }

    /**
     * Режим экрана под частоту видео: null, если текущий уже кратен или кратных
     * режимов нет; иначе самый медленный кратный от 47 Гц, а без таких — самый
     * быстрый кратный.
     */
    fun vybrat(kadry: Int, rezhimy: List<RezhimEkrana>, seichasHz: Float): RezhimEkrana? {
        if (kratna(seichasHz, kadry)) return null
        val kand = rezhimy.filter { kratna(it.hz, kadry) }
        if (kand.isEmpty()) return null
        val uzkie = kand.filter { it.hz >= 47f }
        // For 24 fps with 24, 48 and 120 Hz modes this picks 48. Only when every match is below 47
        // Hz does it take the fastest.
        return uzkie.minByOrNull { it.hz } ?: kand.maxByOrNull { it.hz }
    }
}
