/*
 * Robolectric tests of screen mirroring between the phone and TV activities over loopback, with
 * two shadows replacing WebRTC's native layer. pokazat connects a phone to a port, grants
 * RECORD_AUDIO, marks the overlay question as asked, requests mirroring and answers the capture
 * consent with RESULT_OK. The first test follows the handshake until MirrorService has been
 * started. It then drives that service's notification actions and checks DiagLog lines and the
 * TV's state. The other tests check that PhonePeer.stop clears syomkaIdyot, and that a server
 * which never replies leads to a toast after five seconds and no started service.
 */
package com.melvivel.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.melvivel.shared.CastMessage
import com.melvivel.shared.ControlServer
import com.melvivel.shared.DiagLog
import com.melvivel.shared.MirrorStart
import com.melvivel.tv.MainActivity as TvActivity
import com.melvivel.tv.TvScreenState
import com.melvivel.tv.TvSession
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory

/**
 * Mirroring from the phone activity to the TV activity on 127.0.0.1: the MirrorStart/MirrorReady
 * handshake and MirrorService's notification actions. WebRTC's native library can't load on a JVM
 * host: org.webrtc is instrumented (its native calls do nothing) and its factory is a bare object.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["org.webrtc"],
    shadows = [MirrorTest.SborshchikBezYadra::class, MirrorTest.FabrikaBezYadra::class],
)
class MirrorTest {
    /**
     * Replaces the builder's factory creation with a reflective call to PeerConnectionFactory's
     * private long constructor. It passes 1 as the native value, so no engine is loaded.
     */
    @Implements(PeerConnectionFactory.Builder::class)
    class SborshchikBezYadra {
        @Implementation
        fun createPeerConnectionFactory(): PeerConnectionFactory =
            PeerConnectionFactory::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.newInstance(1L)
    }

    /** Sources get a non-zero handle, as from the engine, so that disposing them works. */
    @Implements(PeerConnectionFactory::class)
    class FabrikaBezYadra {
        companion object {
            @JvmStatic @Implementation
            fun nativeCreateVideoSource(factory: Long, screencast: Boolean, align: Boolean): Long = 1L

            @JvmStatic @Implementation
            fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints): Long = 1L
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * idle() runs only what is already due without moving the looper clock, so delayed posts such
     * as timeouts cannot fire during this wait.
     */
    private fun zhdat(chto: String, uslovie: () -> Boolean) {
        val konec = System.currentTimeMillis() + 10_000
        while (!uslovie()) {
            assertTrue("не дождался: $chto", System.currentTimeMillis() < konec)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The phone connected to [port], its mirror button pressed and the screen-capture consent given. */
    private fun pokazat(port: Int): ActivityController<MainActivity> {
        val upravlenie = Robolectric.buildActivity(MainActivity::class.java).setup()
        val phone = upravlenie.get()
        phone.client.connectTo(TvEndpoint("ТВ", "127.0.0.1", port))
        zhdat("связь с ТВ") { phone.client.connection.value is ConnectionState.Connected }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Set before requestMirror; the next activity started for result is then taken to be the
        // capture consent.
        QualityStore.saveOverlaySprashivali(phone, true)
        phone.requestMirror()
        val soglasie = shadowOf(phone).nextStartedActivityForResult
        // Answers that request with RESULT_OK and an empty intent.
        shadowOf(phone).receiveResult(soglasie.intent, Activity.RESULT_OK, Intent())
        return upravlenie
    }

    @Test
    fun mirrorReachesTvAndStopsThroughNotification() {
        val tv = Robolectric.buildActivity(TvActivity::class.java).setup()
        try {
            zhdat("порт ТВ") { TvSession.controlPort != 0 }
            val phone = pokazat(TvSession.controlPort)
            // The TV's MirrorReady reply shows on the phone side as a started service.
            zhdat("MirrorReady → MirrorService") { shadowOf(app).peekNextStartedService() != null }
            assertTrue(tv.get().session.state.value is TvScreenState.Mirror)
            val zapusk = shadowOf(app).nextStartedService
            // The service intent must carry 8100 in its "port" extra.
            assertEquals(8100, zapusk.getIntExtra("port", 0))

            // Built from the captured intent and started with start id 1; the button presses below
            // use start id 2.
            val sluzhba = Robolectric.buildService(MirrorService::class.java, zapusk).create().startCommand(0, 1).get()
            assertTrue(MirrorService.active.value)
            val knopki = shadowOf(sluzhba).lastForegroundNotification.actions
            assertEquals(listOf("Зеркало", "Настройки", "Остановить"), knopki.map { it.title.toString() })
            // Feeds the saved intent of action i's PendingIntent into onStartCommand, as a tap on
            // that button would deliver it.
            val nazhat = { i: Int -> sluzhba.onStartCommand(shadowOf(knopki[i].actionIntent).savedIntent, 0, 2) }

            // FLIP goes to the TV over the SignalClient on :8100 (dropped until it is connected).
            zhdat("зеркало на ТВ через :8100") {
                // Pressed again on every poll; a log line ending in either state ends the wait, so
                // how many presses it takes does not matter.
                nazhat(0)
                DiagLog.snapshot().any { it.endsWith("зеркало включено") || it.endsWith("зеркало выключено") }
            }
            nazhat(1)
            assertTrue(DiagLog.snapshot().any { it.contains("шторка: кнопка «Настройки»") })
            nazhat(2)
            // Pressing the third action must bring the TV back to Idle and clear
            // MirrorService.active.
            zhdat("MirrorStop → ТВ ждёт") { tv.get().session.state.value is TvScreenState.Idle }
            assertFalse(MirrorService.active.value)
            sluzhba.onDestroy()
            phone.pause().stop().destroy()
        } finally {
            tv.pause().stop().destroy()
        }
    }

    @Test
    fun stoppedPeerHoldsNoCapture() {
        // The peer's log lines go into DiagLog.
        val peer = PhonePeer(app, { DiagLog.add(it) })
        peer.init()
        // No screen capture on this host: start stops at startCapture, after the capturer and source are set.
        runCatching { peer.start(Intent(), 640, 360, 30) { _, _ -> } }
        assertTrue(peer.syomkaIdyot)
        peer.stop()
        assertFalse(peer.syomkaIdyot)
        // After stop, perestroitSvyaz must return false.
        assertFalse(peer.perestroitSvyaz(640, 360, 30) { _, _ -> })
    }

    @Test
    fun silentTvGivesUpAfterFiveSeconds() {
        val prishlo = CopyOnWriteArrayList<CastMessage>()
        // A ControlServer that only records messages and never answers, so no MirrorReady ever
        // reaches the phone.
        val tikhiy = ControlServer("Тихий", onMessage = { prishlo.add(it) })
        val port = runBlocking { tikhiy.start() }
        try {
            val phone = pokazat(port)
            zhdat("MirrorStart") { prishlo.any { it is MirrorStart } }
            // Moves the looper clock five seconds at once; the phone's give-up toast must then be
            // showing, and no service may have started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals("ТВ не ответил, попробуйте ещё раз", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(app).peekNextStartedService())
            phone.pause().stop().destroy()
        } finally {
            tikhiy.stop()
        }
    }
}
