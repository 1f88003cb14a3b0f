/*
 * Robolectric tests of the phone's help screen, reached from home through EkranTelefona helpers.
 * kadry advances the main looper and measures each Compose root, since Robolectric draws nothing.
 * Teardown calls kadry again so that queued work does not stall the next test. One test watches
 * writes to Oblik.kistOkna with a global snapshot observer to see help's background undone on
 * back. The other points applicationInfo.sourceDir at a temporary file and checks that saving the
 * TV version copies it byte for byte. The copy goes to a document chosen through
 * ACTION_CREATE_DOCUMENT.
 */
package com.melvivel.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.core.view.children
import com.melvivel.phone.ui.Oblik
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The help screen from home and back, and the TV version's save. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * lateinit and checked in ubrat, so teardown destroys an activity only when one was built.
     */
    private lateinit var aktivnost: ActivityController<MainActivity>

    @After
    fun ubrat() {
        if (::aktivnost.isInitialized) aktivnost.pause().stop().destroy()
        // Runs what the activity left queued, or Compose's main dispatcher waits on it in the next test.
        kadry()
    }

    private fun otkrytPomoshch(apk: String? = null): MainActivity {
        aktivnost = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = aktivnost.get()
        // Setting sourceDir before help opens decides which file the save test expects to be
        // copied.
        if (apk != null) a.applicationInfo.sourceDir = apk
        EkranTelefona.nazhat(a, "Как пользоваться ›")
        return a
    }

    /** A few frames, then a measure as a draw would do it (Robolectric draws none): home's BoxWithConstraints fills then. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun kadry(a: Activity? = null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        fun razmetka(v: View) {
            // A ViewRootForTest is measured and laid out directly; other groups are searched
            // recursively and plain views are skipped.
            if (v is ViewRootForTest) v.measureAndLayoutForTest() else (v as? ViewGroup)?.children?.forEach { razmetka(it) }
        }
        a?.let { razmetka(it.window.decorView) }
    }

    @Test
    fun helpOpensFromHomeShowsEveryStepAndBackRestoresHomeBackground() {
        val a = otkrytPomoshch()
        val teksty = EkranTelefona.teksty(a)
        (1..12).forEach { assertTrue("step $it", "$it" in teksty) }
        assertEquals(Oblik.kistOknaGlavnyy, Oblik.kistOkna.value)
        // Home sets the same brush again, so help's own clearing shows only in the writes.
        val zapisi = mutableListOf<Brush?>()
        // Records the value after each write to kistOkna; the expected sequence is null, then the
        // home brush again.
        val nablyudatel = Snapshot.registerGlobalWriteObserver { if (it === Oblik.kistOkna) zapisi += Oblik.kistOkna.value }
        // The help header's back arrow is the first clickable on the screen.
        EkranTelefona.uzly(a).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        kadry(a)
        nablyudatel.dispose()
        assertTrue("Показать экран" in EkranTelefona.teksty(a))
        assertEquals(listOf(null, Oblik.kistOknaGlavnyy), zapisi)
    }

    @Test
    fun versiyaDlyaTvSaveWritesOwnApkToChosenDocument() {
        // 5000 bytes counting 0 to 255 and wrapping, so a truncated or shifted copy would differ.
        val apk = tmp.newFile("app.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val kuda = tmp.newFile("MelviVel-dlya-TV.apk")
        val a = otkrytPomoshch(apk.path)
        EkranTelefona.nazhat(a, "Версия для телевизора")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        kadry()
        // Drains started-for-result requests until the CREATE_DOCUMENT one; the sequence ends at
        // null, and first then throws.
        val zapros = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
        shadowOf(a).receiveResult(zapros.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(kuda)))
        val srok = System.currentTimeMillis() + 5000
        // Pumps frames for up to five seconds of wall time until a toast starts with "Сохранено";
        // the byte comparison runs either way.
        while (ShadowToast.getTextOfLatestToast()?.startsWith("Сохранено") != true && System.currentTimeMillis() < srok) kadry()
        assertArrayEquals(apk.readBytes(), kuda.readBytes())
    }
}
