package com.melvivel.shared

/** Монотонные часы в миллисекундах. */
fun chasy(): Long = System.nanoTime() / 1_000_000

/**
 * Гистограмма длительностей между отметками: число, сумма, худший случай и корзины.
 *
 * Потокобезопасно.
 */
class Ryad(private val imya: String) {
    // полосы: <20, 20-35, 35-50, 50-70, 70-100, 100-150, 150-250, >=250
    private val granicy = longArrayOf(20, 35, 50, 70, 100, 150, 250)
    /**
     * There is one more bucket than bounds. The last bucket holds gaps of 250 ms and above.
     */
    private val korziny = IntArray(granicy.size + 1)

    private var summa = 0L; private var vsego = 0L; private var hudshiy = 0L
    private var proshloe = 0L

    /** Шаг по часам. Первый шаг после сброса только взводит часы. */
    @Synchronized
    fun otmetit(teper: Long = chasy()) {
        val was = proshloe
        proshloe = teper
        if (was == 0L) return                  // первый шаг — только взведение
        dobavit(teper - was)
    }

    @Synchronized
    fun dobavit(ms: Long) {
        // Negative gaps are dropped without counting.
        if (ms < 0) return
        vsego++; summa += ms
        if (ms > hudshiy) hudshiy = ms
        var i = 0
        // Bounds are lower-inclusive: 20 lands in 20-35, 19 in <20.
        while (i < granicy.size && ms >= granicy[i]) i++
        korziny[i]++
    }

    /** Пауза: следующий шаг не должен видеть разрыв между «до» и «после». */
    @Synchronized
    fun sbros() { proshloe = 0 }

    /** Сколько шагов попало в корзины, нижняя граница которых не меньше [ms]. */
    @Synchronized
    fun dlinneeChem(ms: Long): Int {
        var n = 0
        // Bucket i+1 starts at granicy[i], so dlinneeChem(50) counts 50-70 and up.
        for (i in granicy.indices) if (granicy[i] >= ms) n += korziny[i + 1]
        return n
    }

    @Synchronized
    fun snyat(): String {
        if (vsego == 0L) return "$imya: тишина"
        val srednee = summa.toDouble() / vsego
        val parts = StringBuilder()
        val metki = arrayOf("<20", "20-35", "35-50", "50-70", "70-100", "100-150", "150-250", ">250")
        for (i in korziny.indices) {
            if (korziny[i] > 0) parts.append(" ${metki[i]}:${korziny[i]}")
        }
        val svodka = "%s: %d шт, средний %.0f мс, худший %d мс |%s".format(imya, vsego, srednee, hudshiy, parts)
        // Reading resets the counts, so each report covers only the time since the previous read.
        // proshloe is kept.
        korziny.fill(0); vsego = 0; summa = 0; hudshiy = 0
        return svodka
    }
}
