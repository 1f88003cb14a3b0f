/*
 * Checks how the phone's quality settings move between the settings screen, QualityStore,
 * broadcast commands and a connected TV. The first test sets sliders and switches on the screen,
 * rebuilds the activity and reads the labels back. The second starts a ControlServer on loopback,
 * connects the app to it with a broadcast, and watches the messages it gets for each mode. The
 * third sends QualityCommandReceiver.ACTION broadcasts and reads QualityStore directly. The main
 * looper is turned by hand with krutit, and zhdat repeats it while polling for results that arrive
 * from the server.
 */
package com.melvivel.phone

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.melvivel.shared.CastMessage
import com.melvivel.shared.ControlServer
import com.melvivel.shared.DEFAULT_QUALITY
import com.melvivel.shared.MirrorTune
import com.melvivel.shared.Notice
import com.melvivel.shared.Play
import com.melvivel.shared.Rezhim
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class QualityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Filled by the server's onMessage and read by the test. It is a ConcurrentLinkedQueue so both
     * sides can touch it from different threads.
     */
    private val prishlo = ConcurrentLinkedQueue<CastMessage>()
    /**
     * Null in tests that start no server; ubrat stops it only when it was set.
     */
    private var tv: ControlServer? = null
    /**
     * Checked with isInitialized in ubrat, because the command test never builds an activity.
     */
    private lateinit var aktivnost: ActivityController<MainActivity>

    @After
    fun ubrat() {
        if (::aktivnost.isInitialized) aktivnost.pause().stop().destroy()
        tv?.stop()
        // The TV test sets this property, and it is cleared here so it does not stay set for later
        // tests in the same JVM.
        System.clearProperty("melvivel.ip")
    }

    @Test
    fun screenSavesEachSettingAcrossRestartAndResetRestoresDefaults() {
        aktivnost = Robolectric.buildActivity(MainActivity::class.java).setup()
        otkrytNastroyki()
        // Values go to the five sliders in the order they appear in the merged tree: 0, 0, 8000,
        // 40 and 100. The same numbers are expected back in the labels after the restart, with the
        // two 0 sliders shown as 24 frames and 960 points.
        polzunki().forEachIndexed { i, p -> p.config[SemanticsActions.SetProgress].action!!(
            listOf(0f, 0f, 8000f, 40f, 100f)[i]); krutit() }
        // Each switch is clicked once. Every one of them is expected On after the restart.
        pereklyuchateli().forEach { it.config[SemanticsActions.OnClick].action!!(); krutit() }

        // Destroying and rebuilding the activity shows that the values come from storage, not from
        // state held by the old screen.
        aktivnost.pause().stop().destroy()
        aktivnost = Robolectric.buildActivity(MainActivity::class.java).setup()
        otkrytNastroyki()
        listOf("Частота кадров: 24 в секунду", "Съёмка экрана: 960 точек по длинной стороне",
            "Качество картинки: 8 Мбит/с", "Подстройка звука: +40 мс", "Задержка картинки: 100 мс",
        ).forEach { assertTrue(it, uzly().any { n -> tekst(n) == it }) }
        assertTrue(pereklyuchateli().all { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On })

        // The reset is checked through QualityStore directly; only the frame-rate label is read
        // back from the screen.
        nazhat("Снять настройки и вернуться к стандартным")
        assertEquals(DEFAULT_QUALITY.bitrateKbps, QualityStore.load(ctx).bitrateKbps)
        assertEquals(0, QualityStore.load(ctx).renderLeadMs)
        assertEquals(QualityStore.DEFAULT_FPS, QualityStore.loadFps(ctx))
        assertEquals(QualityStore.DEFAULT_CAPTURE_MAX, QualityStore.loadCaptureMax(ctx))
        assertTrue(QualityStore.allAuto(ctx))
        assertTrue(uzly().any { tekst(it) == "Частота кадров: ${QualityStore.DEFAULT_FPS} в секунду" })
    }

    @Test
    fun commandsAndModesReachTheConnectedTv() {
        // Set before the activity is built and cleared again in ubrat.
        System.setProperty("melvivel.ip", "127.0.0.1")
        // The port that start() returns is the one the app is told to connect to below.
        val port = runBlocking { ControlServer("ТВ", onMessage = { prishlo.add(it) }).also { tv = it }.start() }
        aktivnost = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A broadcast with tv and tvport extras starts the connection. zhdat then waits until
        // CastLink reports a Connected state with a name.
        komanda { putExtra("tv", "127.0.0.1").putExtra("tvport", port) }
        zhdat { (CastLink.client?.connection?.value as? ConnectionState.Connected)?.name }

        // A knob is made manual before each mode is applied, so each pass also checks that
        // applying a mode leaves every knob automatic again.
        for (r in listOf(Rezhim.IGRY, Rezhim.SLAYDY, Rezhim.KINO)) {
            QualityStore.takeManual(ctx, QualityStore.Knob.LEAD)
            // Clearing first ensures that the MirrorTune matched below was sent for this mode and
            // was not left over from the pass before.
            prishlo.clear()
            Rezhimy.primenit(ctx, r, "тест")
            // The message's kino is true only for KINO, and the lead sent is 0 in every mode.
            zhdat { prishlo.firstOrNull { it is MirrorTune && it.kino == (r == Rezhim.KINO) && it.renderLeadMs == 0 } }
            // The mode's preset from Rezhimy.nabor must match the stored bitrate, frame rate and
            // capture size.
            val nabor = Rezhimy.nabor(ctx, r)
            assertEquals(r, QualityStore.loadRezhim(ctx))
            assertEquals(listOf(nabor.potokKbit, nabor.kadry, nabor.syomka), listOf(QualityStore.load(ctx).bitrateKbps,
                QualityStore.loadFps(ctx), QualityStore.loadCaptureMax(ctx)))
            assertTrue(QualityStore.allAuto(ctx))
        }

        komanda { putExtra("notice", "Привет").putExtra("noticeMs", 6000) }
        assertEquals(Notice("Привет", 6000), zhdat { prishlo.firstOrNull { it is Notice } })
        // Only the file's path goes into the command; the Play title expected on the TV side is
        // the file name.
        val fayl = java.io.File(ctx.cacheDir, "kino.mp4").apply { writeBytes(ByteArray(16)) }
        komanda { putExtra("igrat", fayl.path) }
        assertEquals("kino.mp4", zhdat { prishlo.firstOrNull { it is Play } as Play? }.title)
    }

    @Test
    fun commandValuesAreSavedAsGivenOrClampedOrKept() {
        // Worked case: bitrate 6000 is stored as given and marks the bitrate knob manual, while
        // fps 500 is stored as 120.
        komanda { putExtra("bitrate", 6000).putExtra("fps", 500) }
        assertEquals(6000, QualityStore.load(ctx).bitrateKbps)
        assertEquals(120, QualityStore.loadFps(ctx))
        assertTrue(QualityStore.isManual(ctx, QualityStore.Knob.BITRATE))

        // mode auto makes every knob automatic. The 10000 bitrate sent with it is not stored,
        // because the bitrate still reads 6000 after the later commands.
        komanda { putExtra("mode", "auto").putExtra("bitrate", 10000) }
        assertTrue(QualityStore.allAuto(ctx))
        // An empty mode and an empty String fps leave the stored frame rate at 120.
        komanda { putExtra("mode", "").putExtra("fps", "") }
        assertEquals(120, QualityStore.loadFps(ctx))
        // mode mine turns every knob manual and keeps the values stored before it.
        komanda { putExtra("mode", "mine") }
        assertEquals(6000, QualityStore.load(ctx).bitrateKbps)
        assertTrue(QualityStore.Knob.entries.all { QualityStore.isManual(ctx, it) })
    }

    /**
     * krutit after sending runs the main looper, so the receiver handles the broadcast before the
     * test reads the store.
     */
    private fun komanda(extras: Intent.() -> Intent) {
        ctx.sendBroadcast(Intent(QualityCommandReceiver.ACTION).extras())
        krutit()
    }

    /**
     * Runs the main looper's tasks and advances its clock by 100 ms.
     */
    private fun krutit() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Polls up to 150 times, turning the looper before each look and sleeping 20 ms of real time
     * between tries. A null result means the value is not there yet.
     */
    private fun <T> zhdat(chto: () -> T?): T {
        repeat(150) { krutit(); chto()?.let { return it }; Thread.sleep(20) }
        // fail throws, so the throw after it is never reached. It is there so the function
        // compiles with return type T.
        fail("не дождался")
        throw AssertionError()
    }

    private fun otkrytNastroyki() {
        nazhat("настройки")
        nazhat("Дополнительно — настроить самому")
    }

    private fun nazhat(chto: String) {
        // Matches by text or content description, ignoring case, among nodes that themselves have
        // OnClick.
        uzly().first { it.config.getOrNull(SemanticsActions.OnClick) != null &&
            (tekst(it) + it.config.getOrNull(SemanticsProperties.ContentDescription)).contains(chto, ignoreCase = true)
        }.config[SemanticsActions.OnClick].action!!()
        krutit()
    }

    private fun polzunki() = uzly().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }
    private fun pereklyuchateli() = uzly().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    private fun tekst(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()

    /**
     * Unlike EkranTelefona, this reads the merged tree. There a clickable node carries its
     * children's text, so nazhat can find and click the same node.
     */
    private fun uzly(): List<SemanticsNode> {
        fun koren(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { koren(g.getChildAt(it)) } }
        fun vse(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { vse(it) }
        // !! fails if the window holds no Compose view.
        return vse(koren(aktivnost.get().window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }
}
