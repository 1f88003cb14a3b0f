package com.melvivel.phone

import kotlin.math.roundToInt

/**
 * Автонастройка размера кадра. Лесенка масштабов строится от полного (1/1) вниз
 * под текущее разрешение; шаг вниз или вверх выбирается по доле бюджета кадра,
 * которую съедает сжатие.
 */
class AvtoRazmer(nachalo: Double) {
    private companion object {
        const val RABOCHAYA_OT = 1100   // большая сторона рабочего шага, px
        const val NE_UZHE      = 960    // большая сторона не меньше, px
        const val DVIZHENIE_OT = 10.0   // к/с экрана — ниже оценку не вести
        const val CHASTOTA_DO  = 30.0   // к/с — предел частоты для бюджета кадра
        const val VNIZ_DOLYA   = 0.85   // доля бюджета у сжатия — тяжёлый тик
        const val VNIZ_TIKOV   = 2      // тяжёлых тиков подряд для шага вниз
        const val VVERH_DOLYA  = 0.75   // прогноз доли на шаге вверх ниже — лёгкий тик
        const val VVERH_TIKOV  = 3      // лёгких тиков подряд для шага вверх (растёт с числом падений)

        // Кандидаты масштаба, ВСЕ вниз от полного; лесенка зависит от разрешения.
        val KANDIDATY = listOf(
            1 to 1, 6 to 5, 5 to 4, 4 to 3, 3 to 2, 8 to 5, 12 to 7, 2 to 1, 12 to 5, 5 to 2, 3 to 1
        )
    }

    /**
     * Divisor of the full size: 1.0 is full, 2.0 halves each side.
     */
    var masshtab: Double = nachalo.coerceAtLeast(1.0); private set
    /** Масштаб, применяемый сейчас. */
    var primenyon: Double = masshtab; private set
    var poyasnenie = ""; private set
    /** Разрешён ли шаг вверх. */
    var vverhMozhno = true
    private var legko = 0
    private var tyazhelo = 0
    private var stupeni: List<Double> = listOf(1.0)
    private var dlyaRazmera = 0 to 0
    private val padeniy = HashMap<Double, Int>()   // сколько раз с масштаба уходили вниз

    /** Сразу на рабочий шаг для слабого телефона. */
    fun naNiz(): Double {
        masshtab = rabochaya(); primenyon = masshtab
        poyasnenie = "авторазмер: слабый телефон — на движении ${razmer()}"
        return masshtab
    }

    /** Самый мелкий шаг, при котором большая сторона не меньше RABOCHAYA_OT. */
    private fun rabochaya(): Double {
        val bolshaya = maxOf(dlyaRazmera.first, dlyaRazmera.second)
        // Steps ascend, so this is the largest divisor that still keeps the longer side at 1100 px
        // or more. If none does, the smallest frame is used.
        return stupeni.lastOrNull { bolshaya / it >= RABOCHAYA_OT } ?: stupeni.last()
    }

    fun polnyNaStart() { primenyon = 1.0 }

    /** Сброс на полный размер. */
    fun sbros() { masshtab = 1.0; primenyon = 1.0 }

    private val stupen get() =
        stupeni.indexOfFirst { it >= masshtab - 1e-6 }.let { if (it < 0) stupeni.lastIndex else it }

    fun nastroit(w: Int, h: Int): Boolean {
        if (w <= 0 || h <= 0) return false
        if (w to h == dlyaRazmera) return false
        dlyaRazmera = w to h
        stupeni = KANDIDATY.filter { (d, k) ->
            val sw = w * k; val sh = h * k
            // Example 1920×1080: 3/2 gives 1280×720 and is kept. 2/1 gives 960×540, and 540 is not
            // a multiple of 8, so it is dropped.
            sw % d == 0 && sh % d == 0 && (sw / d) % 8 == 0 && (sh / d) % 8 == 0 &&
                maxOf(sw, sh) / d >= NE_UZHE
        }.map { (d, k) -> d.toDouble() / k }.ifEmpty { listOf(1.0) }
        val prezhnij = masshtab
        masshtab = stupeni[stupen]
        // Полный размер, выставленный polnyNaStart, не перебивать.
        if (primenyon != 1.0 || prezhnij == 1.0) primenyon = masshtab
        return masshtab != prezhnij
    }

    fun opisanie() = stupeni.joinToString(" → ") { razmerDlya(it) }

    /**
     * Шаг оценки. @return новый масштаб, если алгоритм его меняет; иначе null.
     * kodekMs — время сжатия кадра, мс.
     */
    fun shag(ekran: Double, potolok: Int, kodekMs: Double): Double? {
        // Streaks count only consecutive measured ticks.
        if (ekran < DVIZHENIE_OT || kodekMs <= 0) { tyazhelo = 0; legko = 0; return null }

        // Example: screen 60, ceiling 60 → 30 fps, budget 33.3 ms; 30 ms of compression is share
        // 0.9, a heavy tick.
        val celFpsRealnyj = ekran.coerceAtMost(minOf(potolok.toDouble(), CHASTOTA_DO)).coerceAtLeast(10.0)
        val budget = 1000.0 / celFpsRealnyj    // время, которое МОЖНО тратить на кадр
        val dolya = kodekMs / budget           // сколько бюджета съедает кодек (>1 = отстаёт)
        val i = stupen
        // Pixels grow by the square of the step ratio: from 1.5 to 4/3 that is ×1.27, so share 0.5
        // predicts 0.63, a light tick. At full size there is no step up.
        val prognoz = if (i > 0) { val s = stupeni[i] / stupeni[i - 1]; s * s * dolya } else Double.MAX_VALUE

        if (dolya > VNIZ_DOLYA) { tyazhelo++; legko = 0 }
        else if (vverhMozhno && prognoz < VVERH_DOLYA) { legko++; tyazhelo = 0 }
        else { tyazhelo = 0; legko = 0 }

        // Down is checked before up, and each drop is counted against the scale it leaves.
        if (tyazhelo >= VNIZ_TIKOV && i < stupeni.lastIndex) {
            padeniy[masshtab] = (padeniy[masshtab] ?: 0) + 1
            tyazhelo = 0
            masshtab = stupeni[i + 1]; primenyon = masshtab
            poyasnenie = "авторазмер: сжатие %.0f мс при бюджете %.0f — вниз, %s".format(kodekMs, budget, razmer())
            return masshtab
        }
        // Each recorded drop from the step above adds three ticks: two drops need 9.
        val porog = if (i > 0) VVERH_TIKOV * (1 + (padeniy[stupeni[i - 1]] ?: 0)) else Int.MAX_VALUE
        if (legko >= porog) {
            masshtab = stupeni[i - 1]; primenyon = masshtab; legko = 0
            poyasnenie = "авторазмер: сжатие %.0f мс при бюджете %.0f — запас, вверх, %s".format(kodekMs, budget, razmer())
            return masshtab
        }
        return null
    }

    fun razmer() = razmerDlya(masshtab)

    fun razmerDlya(m: Double): String {
        val w = (dlyaRazmera.first / m).roundToInt()
        val h = (dlyaRazmera.second / m).roundToInt()
        return "%d×%d".format(w, h)
    }
}
