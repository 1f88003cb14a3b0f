package com.melvivel.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.melvivel.phone.ui.Oblik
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule val tmp = TemporaryFolder()

    private val domoyPomoshch = "Как пользоваться ›"

    @Test
    fun helpOpensFromHomeShowsEveryStepAndBackRestoresHomeBackground() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        click(a, domoyPomoshch)
        val teksty = nodes(a).mapNotNull { it.label() }
        (1..12).forEach { assertTrue("step $it", "$it" in teksty) }
        assertEquals(Oblik.kistOknaGlavnyy, Oblik.kistOkna.value)
        // Home sets the same brush again, so help's own clearing shows only in the writes.
        val zapisi = mutableListOf<Brush?>()
        val nablyudatel = Snapshot.registerGlobalWriteObserver { if (it === Oblik.kistOkna) zapisi += Oblik.kistOkna.value }
        // The help header's back arrow is the first clickable on the screen.
        clickNode(nodes(a).first { SemanticsActions.OnClick in it.config })
        nablyudatel.dispose()
        assertTrue(nodes(a).any { it.label() == domoyPomoshch })
        assertEquals(listOf(null, Oblik.kistOknaGlavnyy), zapisi)
    }

    @Test
    fun versiyaDlyaTvSaveWritesOwnApkToChosenDocument() {
        val apk = tmp.newFile("app.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val kuda = tmp.newFile("MelviVel-dlya-TV.apk")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.applicationInfo.sourceDir = apk.path
        idle()
        click(a, domoyPomoshch)
        click(a, "Версия для телевизора")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val zapros = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
        shadowOf(a).receiveResult(zapros.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(kuda)))
        val srok = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast()?.startsWith("Сохранено") != true && System.currentTimeMillis() < srok) {
            Thread.sleep(20)
            idle()
        }
        assertArrayEquals(apk.readBytes(), kuda.readBytes())
    }

    // A few frames, so that composition, layout and the semantics tree are up to date.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(a: Activity): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(root(a.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.label() = (config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())

    private fun click(a: Activity, label: String) = println("DEBUG $label " + nodes(a).mapNotNull { it.label() }).let { clickNode(nodes(a).first { it.label() == label }) }

    private fun clickNode(node: SemanticsNode) {
        val n = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
        n.config[SemanticsActions.OnClick].action!!()
        idle()
    }
}
