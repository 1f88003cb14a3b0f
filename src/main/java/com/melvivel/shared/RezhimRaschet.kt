package com.melvivel.shared

/**
 * Чем заполнять [NaborRezhima]: потолок потока, сколько пикселей снимать и какую кадровую
 * частоту просить — по телевизору, телефону и режиму.
 */
object RezhimRaschet {

    /**
     * Потолок потока в кбит/с: для телевизора длиннее 1920 пикселей — [POTOK_4K_KBIT],
     * иначе [POTOK_FULL_HD_KBIT]. Для H.265/HEVC потолок вдвое ниже.
     */
    fun potolok(tvLong: Int, codec: String): Int {
        // Strictly greater, so a TV exactly 1920 long gets the Full HD ceiling.
        val full = if (tvLong > 1920) POTOK_4K_KBIT else POTOK_FULL_HD_KBIT
        // Case-insensitive match. Any other codec name keeps the full ceiling.
        val h265 = codec.equals("H265", true) || codec.equals("HEVC", true)
        // Example: a 4K TV with HEVC gets 75000 / 2 = 37500 kbit/s.
        return if (h265) full / 2 else full
    }

    /**
     * Размер съёмки по длинной стороне: первая ступень из [AutoTune.STEPS], не меньшая
     * меньшей из длинных сторон телефона и телевизора (1920, если телевизор неизвестен);
     * если такой нет — последняя ступень.
     */
    fun syomka(phoneLong: Int, tvLong: Int): Int {
        // A tvLong of zero or below means an unknown TV and falls back to 1920. Example: phone
        // 2400, TV 1920 gives 1920.
        val mechta = minOf(phoneLong, tvLong.takeIf { it > 0 } ?: AutoTune.ASSUMED_TV_LONG_SIDE)
        return AutoTune.STEPS.firstOrNull { it >= mechta } ?: AutoTune.STEPS.last()
    }

    /**
     * Набор параметров для режима.
     *
     * В [Rezhim.IGRY] кадровая частота — наибольшая из [AutoTune.fpsChoicesFor] для частоты
     * телефона (или меньшей из частот телефона и телевизора, если телевизор сообщил не меньше
     * 24 Гц), но не выше [KADRY_IGRY_MAX].
     */
    fun nabor(
        rezhim: Rezhim,
        phoneLong: Int,
        phoneHz: Int,
        tvLong: Int,
        codec: String,
        tvHz: Int = 0,
    ): NaborRezhima {
        val potolok = potolok(tvLong, codec)
        val syomka = syomka(phoneLong, tvLong)
        return when (rezhim) {
            Rezhim.KINO -> NaborRezhima(
                potokKbit = potolok,
                kadry = KADRY_KINO,
                syomka = syomka,
                sglazhMs = SGLAZH_KINO_MS,
            )
            // A tvHz under 24 is ignored, so 0 means unreported. Example: phone 120 and TV 60 base
            // the choice on 60 Hz.
            Rezhim.IGRY -> NaborRezhima(
                potokKbit = potolok,
                kadry = AutoTune.fpsChoicesFor(if (tvHz >= 24) minOf(phoneHz, tvHz) else phoneHz).last().coerceAtMost(KADRY_IGRY_MAX),
                syomka = syomka,
                sglazhMs = 0,
            )
            Rezhim.SLAYDY -> NaborRezhima(
                potokKbit = potolok,
                kadry = KADRY_SLAYDY,
                syomka = syomka,
                sglazhMs = 0,
            )
        }
    }

    /** Потолок потока телевизора **в кбит/с** — источник для [potolok]. */
    const val POTOK_FULL_HD_KBIT = 25000
    const val POTOK_4K_KBIT = 75000

    /** Кадровая частота по режимам (см. nabor). */
    const val KADRY_KINO = 60
    const val KADRY_IGRY_MAX = 120
    const val KADRY_SLAYDY = 30

    /** Задержка звука в режиме [Rezhim.KINO], мс. */
    const val SGLAZH_KINO_MS = 175
}
