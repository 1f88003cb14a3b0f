package com.melvivel.odin

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher: the role from the extra `rol`, from a saved choice, or from the two-button chooser. */
@RunWith(RobolectricTestRunner::class)
class VyborTest {
    private val tv = com.melvivel.tv.MainActivity::class.java.name
    private val telefon = com.melvivel.phone.MainActivity::class.java.name

    private fun vybor(rol: String?): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), Vybor::class.java)
        if (rol != null) intent.putExtra("rol", rol)
        return Robolectric.buildActivity(Vybor::class.java, intent).setup().get()
    }

    private fun otkryla(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun theExtraRolOpensThatRole() {
        assertEquals(tv, otkryla(vybor("tv")))
        assertEquals(telefon, otkryla(vybor("telefon")))
    }

    @Test
    fun sprositShowsTheChooserAndTheChoiceIsKeptForTheNextStart() {
        // Without a saved choice this device is detected as a phone.
        assertEquals(telefon, otkryla(vybor(null)))
        // sprosit only forgets the choice: on a wide touch screen without SIM detection asks.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp")
        val a = vybor("sprosit")
        assertNull(otkryla(a))
        val knopki = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        (knopki.getChildAt(1) as Button).performClick()
        assertEquals(tv, otkryla(a))
        assertEquals(tv, otkryla(vybor(null)))
        assertNull(otkryla(vybor("sprosit")))
    }
}
