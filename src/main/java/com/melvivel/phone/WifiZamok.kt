package com.melvivel.phone

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.melvivel.shared.DiagLog

/**
 * Замок на Wi-Fi-радио, пока трансляция идёт: радио не уходит в энергосберегающий режим.
 *
 * Берём два — LOW_LATENCY (где есть) и HIGH_PERF, оба без подсчёта ссылок.
 * Брать ли замок, решает настройка пользователя.
 */
object WifiZamok {

    private var vysokayaSkorost: WifiManager.WifiLock? = null
    private var nizkayaZaderzhka: WifiManager.WifiLock? = null

    /** Берёт или отпускает замок по настройке пользователя. */
    @Synchronized
    fun primenit(context: Context) {
        if (QualityStore.loadWifiZamok(context)) vzyat(context) else otpustit()
    }

    @Synchronized
    private fun vzyat(context: Context) {
        // HIGH_PERF is always acquired last, so if it is held, both locks are already in place and
        // a repeat call does nothing.
        if (vysokayaSkorost?.isHeld == true) return
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        val vzyato = mutableListOf<String>()

        // LOW_LATENCY — с Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val zamok = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "melvivel:low-latency")
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            zamok.setReferenceCounted(false)
            zamok.acquire()
            nizkayaZaderzhka = zamok
            vzyato.add("LOW_LATENCY")
        }

        // HIGH_PERF — на всех версиях
        val maks = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "melvivel:high-perf")
        maks.setReferenceCounted(false)
        maks.acquire()
        vysokayaSkorost = maks
        vzyato.add("HIGH_PERF")

        DiagLog.add("Wi-Fi-замок ВЗЯТ: ${vzyato.joinToString(" + ")} (Android ${Build.VERSION.RELEASE})")
    }

    @Synchronized
    fun otpustit() {
        // Read before releasing, so the log line appears only when something was actually held.
        val bylo = vysokayaSkorost?.isHeld == true || nizkayaZaderzhka?.isHeld == true
        // Отпускаем только взятые; ошибка отпускания не мешает сбросу ссылок
        runCatching { nizkayaZaderzhka?.takeIf { it.isHeld }?.release() }
        runCatching { vysokayaSkorost?.takeIf { it.isHeld }?.release() }
        // References are cleared even if release threw, so the next vzyat creates fresh locks.
        nizkayaZaderzhka = null
        vysokayaSkorost = null
        if (bylo) DiagLog.add("Wi-Fi-замок отпущен")
    }

    /** Состояние замка для диагностики. */
    fun sostoyanie() = if (vysokayaSkorost?.isHeld == true) "взят" else "нет"
}
