/*
 * Tracks a fixed-length trial through a Pamyat store: seichas persists the highest clock value
 * seen, so setting the clock back cannot add time. nachat records the start once, and the
 * remaining time and days are derived from that start.
 */
package com.melvivel.kast

import kotlin.ranges.coerceIn

class Proba(
    private val pamyat: Pamyat,
    private val dlina: Long = DLINA_MS,
    private val chasy: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val DEN_MS = 86_400_000L
        const val DLINA_MS = 3 * DEN_MS
        const val NACHALO = "proba_nachalo"
        const val MAKS = "proba_maks"

        fun izOtveta(otvet: String): Long? =
            Regex("""proba=(\d+)""").find(otvet)?.groupValues?.get(1)?.toLongOrNull()
    }

    fun seichas(): Long {
        val t = chasy()
        val maks = pamyat.get(MAKS)
        return if (t > maks) {
            pamyat.put(MAKS, t)
            t
        } else maks
    }

    fun nachat() {
        if (pamyat.get(NACHALO) == 0L) pamyat.put(NACHALO, seichas())
    }

    fun nachalo(): Long = pamyat.get(NACHALO)

    fun ostalos(): Long {
        val n = nachalo()
        if (n == 0L) return 0L
        return (n + dlina - seichas()).coerceIn(0L, dlina)
    }

    fun idyot(): Boolean = ostalos() > 0

    /**
     * Rounds up, so 1 ms left shows 1 day and exactly 3 days shows 3.
     */
    fun dney(): Int = ((ostalos() + DEN_MS - 1) / DEN_MS).toInt()

    fun otTv(vozrastMs: Long): Boolean {
        if (vozrastMs < 0) return false
        val sdvig = seichas() - vozrastMs
        val snachala = nachalo()
        // The start only ever moves earlier; a zero start is replaced outright.
        if (snachala != 0L && sdvig >= snachala) return false
        pamyat.put(NACHALO, sdvig)
        return true
    }

    interface Pamyat {
        fun get(klyuch: String): Long
        fun put(klyuch: String, znachenie: Long)
    }
}
