package com.melvivel.phone

import android.os.Looper
import android.view.Choreographer
import com.melvivel.tv.MainActivity as TvActivity
import com.melvivel.tv.TvSession
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Connecting the phone activity to the TV activity by address, all on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val tv = Robolectric.buildActivity(TvActivity::class.java)
    private var tvZhiv = false
    private val phone = Robolectric.buildActivity(MainActivity::class.java)
    private var telefonZhiv = false

    @After
    fun stop() {
        if (telefonZhiv) phone.pause().stop().destroy()
        if (tvZhiv) tv.pause().stop().destroy()
        // The frame asked for last is let through: the main thread's Choreographer outlives the
        // test, and one left waiting would never schedule another frame.
        repeat(3) { EkranTelefona.kadr() }
    }

    /**
     * Frames come only as the clock moves, so the connect screen's endless radar lets the looper
     * rest. The main thread's Choreographer and Compose's dispatcher outlive each test, while the
     * looper's queue is emptied between tests: a frame or a run an earlier test left asked for is
     * gone, and the flags it left set would hold every later frame and recomposition back.
     */
    @Before
    fun kadryPoChasam() {
        ShadowChoreographer.setPaused(true)
        ReflectionHelpers.setField(Choreographer.getInstance(), "mFrameScheduled", false)
        EkranTelefona.razbudit()
    }

    private fun telefon(): MainActivity = phone.setup().get().also { telefonZhiv = true }

    private fun zhdat(chto: String, sekund: Int = 15, uslovie: () -> Boolean) {
        val konec = System.currentTimeMillis() + sekund * 1000
        while (!uslovie()) {
            assertTrue("не дождался: $chto", System.currentTimeMillis() < konec)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun tvStart() {
        TvSession.controlPort = 0
        tv.setup()
        tvZhiv = true
        zhdat(":8099/port") {
            TvSession.controlPort != 0 &&
                runCatching { URL("http://127.0.0.1:8099/port").readText().toInt() }.getOrNull() == TvSession.controlPort
        }
    }

    /** Home -> the TV plate -> the connect screen's address field. */
    private fun poAdresu(a: MainActivity) {
        EkranTelefona.nazhat(a, "Телевизор не подключён")
        EkranTelefona.vvesti(a, "127.0.0.1")
        EkranTelefona.nazhat(a, "Подключиться")
    }

    @Test
    fun addressConnectsGoesHomeNamingTheTvAndTheNextStartFindsItAgain() {
        tvStart()
        val a = telefon()
        poAdresu(a)
        zhdat("connected") { a.client.connection.value is ConnectionState.Connected }
        val imya = a.client.currentEndpoint!!.name
        zhdat("home names the TV") { imya in EkranTelefona.teksty(a) }
        val poisk = TvDiscovery(RuntimeEnvironment.getApplication())
        poisk.start()
        try {
            zhdat("the last TV found") { poisk.endpoints.value.any { it.host == "127.0.0.1" } }
        } finally {
            poisk.stop()
        }
    }

    @Test
    fun addressWithNoAnswerSaysSoAndStaysDisconnected() {
        val a = telefon()
        poAdresu(a)
        zhdat("the error", 20) { EkranTelefona.teksty(a).any { it.startsWith("Телевизор по этому адресу не отозвался") } }
        assertEquals(ConnectionState.Disconnected, a.client.connection.value)
    }

    @Test
    fun aBusyTvTurnsTheSecondPhoneAwayAndATvThatLeavesDropsTheLink() {
        tvStart()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val pervyy = CastClient(scope, "pervyy-telefon")
        try {
            val ep = TvEndpoint("ТВ", "127.0.0.1", TvSession.controlPort)
            pervyy.connectTo(ep)
            zhdat("the first phone") { pervyy.connection.value is ConnectionState.Connected }
            val a = telefon()
            poAdresu(a)
            zhdat("busy toast") { ShadowToast.getTextOfLatestToast()?.contains("занят другим телефоном") == true }
            assertEquals(ConnectionState.Disconnected, a.client.connection.value)

            pervyy.disconnect()
            zhdat("connected once the TV is free") {
                if (a.client.connection.value == ConnectionState.Disconnected) a.client.connectTo(ep)
                a.client.connection.value is ConnectionState.Connected
            }
            tv.pause().stop().destroy()
            tvZhiv = false
            zhdat("gone toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Телевизор отключился") == true }
            assertEquals(ConnectionState.Disconnected, a.client.connection.value)
            assertNull(a.client.currentEndpoint)
        } finally {
            pervyy.disconnect()
            scope.cancel()
        }
    }
}
