/*
 * JVM unit tests of Proba with a map-backed Proba.Pamyat and a chasy lambda reading teper, so time
 * moves only when a test edits teper. They check the trial's length, that turning the clock back
 * after seichas() gives no days back, and that otTv accepts only moves of the start to earlier
 * times.
 */
package com.melvivel.kast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProbaTest {
    private val pamyat = object : Proba.Pamyat {
        val m = HashMap<String, Long>()
        // A missing key reads as 0L.
        override fun get(klyuch: String) = m[klyuch] ?: 0L
        override fun put(klyuch: String, znachenie: Long) { m[klyuch] = znachenie }
    }
    private var teper = 1_000_000_000L
    private val proba = Proba(pamyat, chasy = { teper })

    @Test
    fun trialRunsThreeDaysAndEnds() {
        assertFalse(proba.idyot())
        proba.nachat()
        assertEquals(3, proba.dney())
        // One millisecond before the end the trial still runs and dney() reports 1.
        teper += Proba.DLINA_MS - 1
        assertTrue(proba.idyot())
        assertEquals(1, proba.dney())
        teper += 1
        assertFalse(proba.idyot())
    }

    @Test
    fun clockTurnedBackDoesNotLengthenTrial() {
        proba.nachat()
        teper += 2 * Proba.DEN_MS
        proba.seichas()
        teper -= 2 * Proba.DEN_MS
        assertEquals(1, proba.dney())
    }

    @Test
    fun tvMayOnlyMoveStartEarlier() {
        proba.nachat()
        assertFalse(proba.otTv(-1))
        assertTrue(proba.otTv(Proba.DEN_MS))
        assertEquals(2, proba.dney())
        assertFalse(proba.otTv(0))
        assertEquals(42L, Proba.izOtveta("ok proba=42"))
    }
}
