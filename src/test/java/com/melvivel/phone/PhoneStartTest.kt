/*
 * Drives the phone's MainActivity under Robolectric and checks what its Compose screen shows by
 * walking the semantics tree that EkranTelefona collects from the window's ViewRootForTest. The
 * first test reads the labels of the start screen, the file phone.log in filesDir, and then the
 * labels after MirrorService.active is set to true. The second test adds and removes OverlayPanel
 * windows and inspects them through the shadow WindowManager. State changes reach the tree only
 * after the main looper has run, so the tests call idle or kadr after each change and before each
 * read.
 */
package com.melvivel.phone

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melvivel.shared.DiagLog
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The phone activity's start: home screen, its mirroring form, the log, and the overlay knob. */
@RunWith(RobolectricTestRunner::class)
class PhoneStartTest {

    @Test
    fun phoneStartsOnTheHomeScreenWritesItsLogAndShowsTheShowWhileMirroring() {
        // setup() takes the activity through create, start, resume and visible, so the Compose
        // content is attached to a window before it is read.
        val telefon = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = telefon.get()
        // Runs everything queued on the paused main looper, so the first composition has produced
        // its semantics before the texts are read.
        EkranTelefona.idle()
        // teksty gives one string per node that has a Text property. Each expected label must
        // equal one of those strings exactly, not merely occur inside one. assertTrue gets the
        // label as its message, so a failure names the missing label.
        val doma = EkranTelefona.teksty(a)
        listOf("Телевизор не подключён", "Показать экран", "Видео и фото", "Настройки", "Кино", "Игры", "Слайды")
            .forEach { assertTrue(it, it in doma) }
        // The log file is read only after DiagLog.awaitWritten returns, so the check looks at the
        // file itself.
        DiagLog.awaitWritten()
        assertTrue(File(a.filesDir, "phone.log").readText().contains("приложение запущено"))
        // The finally block puts the flag back to false and destroys the activity even when an
        // assertion fails, so a failed check does not leave the flag set for tests run after this
        // one.
        try {
            // No service is started here. Only this flag changes, and the switch to the mirroring
            // labels is read from the tree after idle.
            MirrorService.active.value = true
            EkranTelefona.idle()
            val pokaz = EkranTelefona.teksty(a)
            listOf("Идёт показ", "КАДРЫ", "Зеркально", "закончить просмотр").forEach { assertTrue(it, it in pokaz) }
        } finally {
            MirrorService.active.value = false
            telefon.pause().stop().destroy()
            // Idling after destroy runs whatever the teardown posted before the next test begins.
            EkranTelefona.idle()
        }
    }

    @Test
    fun overlayKnobNeedsThePermissionOpensTheStripAndCollapsesBack() {
        // The overlay windows are added through the application context, so they are looked up in
        // the shadow of the application's WindowManager.
        val app = RuntimeEnvironment.getApplication()
        // This is a lambda rather than a value, so each call reads the list of views the shadow
        // currently holds.
        val okna = { Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views }
        OverlayPanel.showKnob(app, "Битрейт")
        // Before ShadowSettings grants the overlay permission, showKnob adds no window.
        assertTrue(okna().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        OverlayPanel.showKnob(app, "Битрейт")
        // single() also checks that the second call left exactly one window. The knob is a
        // TextView whose text is the title after a gear sign.
        val knopka = okna().single() as TextView
        assertEquals("⚙ Битрейт", knopka.text.toString())
        // A click replaces the knob with the strip: there is still one window, but it is no longer
        // a TextView.
        knopka.performClick()
        assertTrue(okna().single() !is TextView)
        // collapse turns the strip back into the knob, and hide then removes the last window.
        OverlayPanel.collapse(app)
        assertTrue(okna().single() is TextView)
        OverlayPanel.hide(app)
        assertTrue(okna().isEmpty())
    }
}

/** Reads and works the phone's Compose screen through its semantics tree. */
internal object EkranTelefona {
    /** Compose's main-thread dispatcher: its run is posted again (see ConnectTest's start). */
    fun razbudit() {
        // The dispatcher is taken from AndroidUiDispatcher.Main's context. Its private
        // dispatchCallback field is read by reflection and posted on the main looper, so the
        // dispatcher's queued work runs on the next idle.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        Handler(Looper.getMainLooper()).post(ReflectionHelpers.getField<Runnable>(d, "dispatchCallback"))
    }

    /**
     * Runs every task due now on the paused main looper, without moving its clock forward.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches the view tree depth-first for the first view that is a ViewRootForTest, which is
     * the Compose host. Returns null if there is none.
     */
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * The unmerged tree is used, so a Text node and the clickable parent it sits in are separate
     * nodes. nazhat relies on this when it climbs from the text to its parent. With no Compose
     * view in the window yet, orEmpty returns an empty list instead of failing.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun uzly(a: Activity): List<SemanticsNode> {
        // Flattens the tree in preorder, with each node listed before its children.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // As Compose's own test rule does: a layout pass first, so a screen just switched to is on the tree.
        return root(a.window.decorView)?.let { it.measureAndLayoutForTest(); all(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }

    /**
     * Text holds a list of AnnotatedString. A node with several pieces is joined with the default
     * comma-and-space separator, so such a node matches no single label exactly.
     */
    fun teksty(a: Activity) = uzly(a).mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }

    /** The first node that [uslovie] picks, waiting up to 15 s of frames for it to show. */
    private fun uzel(a: Activity, uslovie: (SemanticsNode) -> Boolean): SemanticsNode {
        val konec = System.currentTimeMillis() + 15_000
        while (true) {
            // The first matching node in preorder wins.
            uzly(a).firstOrNull(uslovie)?.let { return it }
            // After each miss, kadr runs before the next look. Once the deadline has passed, check
            // throws IllegalStateException listing every text on the screen.
            check(System.currentTimeMillis() < konec) { "not on the screen: ${teksty(a)}" }
            kadr()
        }
    }

    /** 50 ms of the main looper and its frames. */
    fun kadr() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    fun nazhat(a: Activity, tekst: String) {
        // The given text must equal one piece of a node's Text exactly.
        val n = uzel(a) { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tekst } == true }
        // The matched text node may have no click action of its own. generateSequence walks up
        // from it through its parents to the nearest node with OnClick, and first throws
        // NoSuchElementException if no ancestor has one.
        generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        kadr()
    }

    fun vvesti(a: Activity, tekst: String) {
        // Sets the text of the first node in preorder that accepts SetText, wrapped in
        // AnnotatedString as that action takes it.
        uzel(a) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(tekst))
        kadr()
    }
}
