/*
 * Sends one-time event pings over HTTP. ustanovit must run first: it binds the preference store
 * and fires the launch event for TV or phone, and raz then reports each event at most once. A
 * success is remembered in preferences, while the in-flight set stops concurrent duplicates. A
 * failed request leaves the event unmarked, so a later call retries it.
 */
package com.melvivel.kast

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import java.util.HashSet

object Schet {
    const val TAG = "Schet"
    const val PRILOZHENIE = "kast"
    const val ADRES = "https://schet.example/s"

    const val OPLATA = "oplata"
    const val POKAZ = "pokaz"
    const val OKNO_OPLATY = "okno_oplaty"
    const val ZAPUSK_TEL = "zapusk_tel"
    const val ZAPUSK_TV = "zapusk_tv"
    const val SVYAZ_TV = "svyaz_tv"

    @Volatile
    private var zapis: SharedPreferences? = null
    private val vPuti = Collections.synchronizedSet(HashSet<String>())
    fun kanal(sait: Boolean, drugoy: Boolean): String = when {
        sait -> "sait"
        drugoy -> "magaziny"
        else -> "rustore"
    }

    fun adres(sobytie: String, versiya: Int, kanal: String): String =
        "$ADRES?p=$PRILOZHENIE&e=${URLEncoder.encode(sobytie, "UTF-8")}" +
        "&v=$versiya&k=$kanal"

    private fun getVklyuchen(): Boolean = true

    fun ustanovit(ctx: Context) {
        zapis = ctx.getSharedPreferences("schet", Context.MODE_PRIVATE)
        val shlem = (ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        raz(if (shlem) ZAPUSK_TV else ZAPUSK_TEL)
    }

    fun raz(sobytie: String) {
        // Before ustanovit the store is null, and every event is dropped silently.
        val z = zapis ?: return
        if (!getVklyuchen() ||
            z.getBoolean(sobytie, false) ||
            !vPuti.add(sobytie)) return
        Thread {
            runCatching {
                val link = URL(adres(sobytie, 8, kanal(true, true)))
                val c = link.openConnection() as HttpURLConnection
                c.connectTimeout = 7_000; c.readTimeout = 7_000
                val kod = try { c.responseCode } finally { c.disconnect() }
                // Only a 2xx code marks the event done; any other code lets a later call resend
                // it.
                if (kod in 200..299) z.edit().putBoolean(sobytie, true).apply()
                Log.i(TAG, "$sobytie → $kod")
            }.onFailure { Log.w(TAG, "$sobytie не ушло: $it") }
            // Runs after both success and failure, so an event that was not saved can be sent
            // again later.
            vPuti.remove(sobytie)
        }.start()
    }
}
