package com.melvivel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.melvivel.shared.DiagLog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start in its host (zapusk.sh): Vybor with the extra `rol` (tv | telefon | sprosit),
 * then the activity it opens; the main looper runs for `-Dsekund` seconds, then DiagLog is printed
 * and the screen is written to target/<rol>.png. Not a test of the suite: zapusk.sh names it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZapuskRoli {

    @Test
    fun zapusk() {
        val rol = System.getProperty("rol", "tv")
        val sekund = System.getProperty("sekund", "10").toLong()
        // A TV's screen for the TV role, a phone's for the phone, a tablet's (where Vybor asks) for
        // sprosit; Robolectric's default is a small phone.
        RuntimeEnvironment.setQualifiers(when (rol) {
            "tv" -> "w960dp-h540dp-land-television"
            "telefon" -> "w411dp-h891dp-port"
            else -> "w800dp-h1280dp-port"
        })
        val ctx = RuntimeEnvironment.getApplication()
        val start = Intent(ctx, Class.forName("com.melvivel.odin.Vybor")).putExtra("rol", rol)
        var activity: Activity = Robolectric.buildActivity(activityClass(start), start).setup().get()
        shadowOf(activity).nextStartedActivity?.let { dalshe ->
            activity = Robolectric.buildActivity(activityClass(dalshe), dalshe).setup().get()
        }
        val konec = System.currentTimeMillis() + sekund * 1000
        while (System.currentTimeMillis() < konec) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        DiagLog.snapshot().forEach { println("DiagLog: $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/$rol.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.name}: screen in ${png.absolutePath}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>
}
