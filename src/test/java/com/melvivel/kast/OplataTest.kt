/*
 * Robolectric tests of the gate reached through Dostup, run against the shared preferences named
 * "oplata". Each test may backdate the trial start, then calls Dostup.pustit with a callback that
 * sets pushcheno, and pumps the main looper until a condition settles. It then checks one of two
 * outcomes: the callback ran, or the purchase activity was started in its place. It also checks
 * the label from Dostup.nadpis and the value of Dostup.blok(). One test runs a local HttpServer on
 * port 8099 whose /proba reply carries a grant signed with ObmenDostupa.podpis.
 * Dostup.tekushchiyTv is static state and is reset after every test.
 */
package com.melvivel.kast

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvivel.phone.Dostup
import com.melvivel.phone.MainActivity
import com.melvivel.shared.ObmenDostupa
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's gate as the app's start sets it up (Prilozhenie calls Oplata.ustanovit). */
@RunWith(RobolectricTestRunner::class)
class OplataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var pushcheno = false

    /**
     * Dostup.tekushchiyTv is static, so a host set by one test would otherwise carry into the
     * next.
     */
    @After
    fun ubrat() { Dostup.tekushchiyTv = null }

    /**
     * Backdates Proba.NACHALO by four Proba.DEN_MS, one day past the three days the trial tests
     * expect, so the trial reads as over.
     */
    private fun probaKonchilas() = app.getSharedPreferences("oplata", Context.MODE_PRIVATE).edit()
        .putLong(Proba.NACHALO, System.currentTimeMillis() - 4 * Proba.DEN_MS).apply()

    /**
     * Calls the gate once, then idles the main looper up to 150 times with 20 ms real sleeps,
     * about three seconds in all. It stops as soon as poka returns false; the sleeps give
     * background work such as the HTTP request time to finish.
     */
    private fun pustit(poka: () -> Boolean) {
        Dostup.pustit(activity) { pushcheno = true }
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!poka()) return
            Thread.sleep(20)
        }
    }

    /**
     * Returns the first TextView under the window whose text starts with nachalo; first throws
     * when none matches, so each call is itself an assertion.
     */
    private fun vid(a: Activity, nachalo: String): TextView = vse(a.window.decorView)
        .filterIsInstance<TextView>().first { it.text.startsWith(nachalo) }

    /**
     * Flattens the view tree depth-first, each view before its children.
     */
    private fun vse(v: View): List<View> = listOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vse(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun trialRunningLetsThrough() {
        pustit { false }
        assertTrue(pushcheno)
        assertEquals("\uD83C\uDF81 Пробный период: ещё 3 дня  \u203A", Dostup.nadpis!!())
        assertFalse(Dostup.blok())
    }

    @Test
    fun firstStartOfThePhoneShowsThreeFreeDaysAndNoBlock() {
        // What the phone's home screen reads at its first frame, before the greeting runs.
        val telefon = Robolectric.buildActivity(MainActivity::class.java).create()
        assertFalse(Dostup.blok())
        assertEquals("\uD83C\uDF81 Пробный период: ещё 3 дня  \u203A", Dostup.nadpis!!())
        telefon.destroy()
    }

    @Test
    fun trialOverOpensPurchaseScreenWithNothingToRestore() {
        probaKonchilas()
        // Waits until some activity has been started, which with the trial over must be the
        // purchase screen.
        pustit { shadowOf(activity).peekNextStartedActivity() == null }
        assertFalse(pushcheno)
        assertTrue(Dostup.blok())
        val ekran = Robolectric.buildActivity(OplataActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup()
        val okno = ekran.get()
        for (tarif in listOf("Год — 1999 ₽", "Месяц — 999 ₽", "Навсегда — 2999 ₽"))
            (vid(okno, tarif).parent as View).performClick()
        vid(okno, "Не получилось:")
        vid(okno, "Восстановить покупки").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        vid(okno, "Покупок не нашлось.")
        vid(okno, "Не сейчас").performClick()
        assertTrue(okno.isFinishing)
        ekran.pause().stop().destroy()
        assertFalse(pushcheno)
    }

    @Test
    fun tvWithSignedAccessLetsThrough() {
        probaKonchilas()
        // This ANDROID_ID is the id the server below reads from the query string and signs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "telefon1")
        Oplata.ustanovit(app)
        val tv = HttpServer.create(InetSocketAddress("127.0.0.1", 8099), 0)
        tv.createContext("/proba") { obmen ->
            val id = Regex("id=(\\w+)").find(obmen.requestURI.query)!!.groupValues[1]
            // Grants 3,600,000 ms (one hour), signed over the requested id and that same duration.
            val otvet = "proba=0 dostup=3600000 podpis=${ObmenDostupa.podpis(id, 3_600_000)} tv=abc1"
                .toByteArray()
            obmen.sendResponseHeaders(200, otvet.size.toLong())
            obmen.responseBody.use { it.write(otvet) }
        }
        tv.start()
        try {
            Dostup.tekushchiyTv = { "127.0.0.1" }
            // Loops until either the callback fires or an activity is started, whichever comes
            // first.
            pustit { !pushcheno && shadowOf(activity).peekNextStartedActivity() == null }
        } finally { tv.stop(0) }
        assertTrue(pushcheno)
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }
}
