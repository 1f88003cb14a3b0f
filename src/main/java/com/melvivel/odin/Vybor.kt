/*
 * Launcher that decides whether to open the TV or the phone main screen, then finishes itself. The
 * role comes, in order, from a rol extra, from a choice saved by an earlier button press, or from
 * device features. When none of these settles it, two buttons are shown, and the chosen role is
 * saved for later launches. An extra of sprosit clears the saved choice so detection runs again.
 */
package com.melvivel.odin

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melvivel.shared.DiagLog
import com.melvivel.tv.MainActivity

class Vybor : Activity() {

    private val prefs by lazy { getSharedPreferences("vybor", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val zhelayu = intent.getStringExtra("rol")
        // Clearing happens before the when below reads the saved role, so the role then falls
        // through to detection.
        if (zhelayu == "sprosit") prefs.edit().remove("rol").apply()

        val (rol, osnovanie) = when {
            // Any other extra value, including null, is ignored here.
            zhelayu == "tv" || zhelayu == "telefon" -> zhelayu to "команда rol=$zhelayu"
            prefs.getString("rol", null) != null -> prefs.getString("rol", null)!! to "выбор кнопкой ранее"
            else -> uznat()
        }

        DiagLog.add("два в одном: ${rol ?: "спрашиваю"} ($osnovanie)")

        if (rol != null) otkryt(rol)
        else sprosit()
    }

    /**
     * Checks run from the strongest TV signal to the weakest. A television UI mode, leanback
     * support or a missing touchscreen means TV. A telephony feature or a smallest width of 1 to
     * 599 dp means phone. A width of 0 also reaches the null result, and onCreate then shows the
     * prompt.
     */
    private fun uznat(): Pair<String?, String> {
        val pm = packageManager
        val uiMode = getSystemService(UiModeManager::class.java)
        if (uiMode != null && uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv" to "режим TELEVISION"
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return "tv" to "leanback"
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return "tv" to "нет сенсора"
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return "telefon" to "есть SIM-модуль"
        val dp = resources.configuration.smallestScreenWidthDp
        if (dp in 1 until 600) return "telefon" to "сенсор, экран $dp dp"
        // Touchscreen without SIM and a wide screen: likely a tablet, so ask the user
        return null to "сенсор, без SIM, экран $dp dp — планшет?"
    }

    private fun otkryt(rol: String) {
        val nazn = if (rol == "tv") MainActivity::class.java else com.melvivel.phone.MainActivity::class.java
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task instead
        // of stacking a new one. finish removes this chooser so Back does not return to it.
        startActivity(Intent(this, nazn).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    private fun sprosit() {
        val zagolovok = TextView(this).apply {
            text = "Где запущен Каст?"
            textSize = 26f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 48)
        }
        val knTv = knopka("📺  Это телевизор — показывать", "tv")
        val knTel = knopka("📱  Это телефон — передавать", "telefon")
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#1B2733"))
            setPadding(64, 64, 64, 64)
            addView(zagolovok)
            addView(knTv)
            addView(knTel)
        })
        // Focus starts on the TV button, so a remote's D-pad can select it without touch.
        knTv.requestFocus()
    }

    private fun knopka(tekst: String, rol: String): Button = Button(this).apply {
        text = tekst
        textSize = 24f
        typeface = Typeface.DEFAULT_BOLD
        isFocusable = true
        setOnClickListener {
            // Saving before opening lets the next launch skip the prompt through the saved-role
            // branch.
            prefs.edit().putString("rol", rol).apply()
            DiagLog.add("два в одном: выбрано кнопкой — $rol")
            otkryt(rol)
        }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, 16, 0, 16) }
    }
}
