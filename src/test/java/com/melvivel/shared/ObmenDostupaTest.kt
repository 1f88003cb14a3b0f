/*
 * izOtveta returns 5000 only for the id the line was signed for. A different id, a changed dostup,
 * a foreign signature or no signature each give null.
 */
package com.melvivel.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ObmenDostupaTest {
    @Test
    fun onlyAnAnswerSignedForThisPhoneCounts() {
        val otvet = "proba=0 dostup=5000 podpis=${ObmenDostupa.podpis("ab12", 5000)} tv=cd34"
        assertEquals(5000L, ObmenDostupa.izOtveta(otvet, "ab12"))
        assertNull(ObmenDostupa.izOtveta(otvet, "ab13"))
        assertNull(ObmenDostupa.izOtveta(otvet.replace("dostup=5000", "dostup=9000"), "ab12"))
        assertNull(ObmenDostupa.izOtveta("dostup=5000 podpis=0123456789abcdef", "ab12"))
        assertNull(ObmenDostupa.izOtveta("dostup=5000", "ab12"))
    }
}
