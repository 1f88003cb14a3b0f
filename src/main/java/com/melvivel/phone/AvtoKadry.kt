package com.melvivel.phone

/**
 * Автонастройка потолка частоты кадров на ходу. По частоте экрана выбирается
 * цель (60, 30 или 25 к/с); если ролик или кодек до цели не дотягивают,
 * потолком становится ровная половина цели.
 */
class AvtoKadry {
    private companion object {
        const val OKNO = 4                   // тиков в окне оценки
        const val NE_TYANET = 0.85           // доля от цели, ниже которой телефон не тянет
        const val DVIZHENIE_OT = 15.0        // ниже — тик в оценку не идёт
        const val PODTVERDIT_TIKOV = 4       // тиков до смены оценки цели
        const val NE_CHASHCHE_MS = 5_000L    // не дёргать частоту чаще
        val CHASTOTY = intArrayOf(24, 25, 30, 50, 60)
    }

    private val okno = ArrayDeque<Double>()
    private var chastotaRolika = 0
    private var polovinaDlya = 0
    private var izmenenoV = 0L
    private var ozhidaet = 0
    private var podryad = 0

    var poyasnenie = ""; private set

    /** Оценка ролика по частоте экрана, @return — новый потолок, если
     *  пора менять; null — оставить как есть. */
    fun shag(ekran: Double, kodek: Double, potolok: Int, seychasMs: Long): Int? {
        okno.addLast(ekran)
        while (okno.size > OKNO) okno.removeFirst()
        val dvizhenie = okno.filter { it >= DVIZHENIE_OT }.sorted()
        // Needs a full window with at least three of its four ticks at 15 fps or more; slower
        // ticks are left out of the median.
        if (okno.size < OKNO || dvizhenie.size < OKNO - 1) return null
        // Index size/2 takes the upper middle: of four values the third smallest, of three the
        // middle one.
        val rolik = dvizhenie[dvizhenie.size / 2]      // медиана
        // Смена цели принимается только после PODTVERDIT_TIKOV тиков подряд.
        val cel = privyazat(rolik)
        // The first target is accepted at once. A later new target must repeat four ticks running,
        // and any other value restarts the count.
        if (cel != chastotaRolika && chastotaRolika != 0) {
            if (cel != ozhidaet) { ozhidaet = cel; podryad = 1; return null }
            if (++podryad < PODTVERDIT_TIKOV) return null
        }
        ozhidaet = 0
        podryad = 0
        // A new target clears the half flag, so halving is judged afresh.
        if (cel != chastotaRolika) { chastotaRolika = cel; polovinaDlya = 0 }
        // izmenenoV starts at 0, so the first change waits until seychasMs reaches 5000.
        if (seychasMs - izmenenoV < NE_CHASHCHE_MS) return null
        // Половина цели — если ролик не дотягивает до цели или кодек не
        // дотягивает при потолке не ниже цели.
        if (polovinaDlya != cel && polovina(cel) != cel) {
            // && binds before ||. Example: a median of 45 against target 60 is under 51, so the
            // ceiling becomes 30.
            if (rolik < cel * NE_TYANET || potolok >= cel && kodek < cel * NE_TYANET)
                polovinaDlya = cel
        }
        val celPotolok = if (polovinaDlya == cel) polovina(cel) else cel
        if (celPotolok == potolok) return null
        izmenenoV = seychasMs
        poyasnenie = ("автокадры: ролик ~$cel к/с (экран %.0f), " +
            "кодек %.0f → потолок $celPotolok").format(rolik, kodek) +
            if (celPotolok != cel) " (ровная половина: полную телефон не тянет)" else ""
        return celPotolok
    }

    private fun polovina(f: Int) = if (f >= 48 && f % 2 == 0) f / 2 else f

    // Привязка измеренной частоты к цели 60, 30 или 25.
    private fun privyazat(f: Double) =
        when { f >= 35.0 -> 60; f >= 27.5 -> 30; else -> 25 }
}
