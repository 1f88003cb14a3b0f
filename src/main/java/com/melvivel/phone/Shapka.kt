/*
 * Builds the one-line session header from device build data, the saved quality settings and the
 * current Wi-Fi and VPN state. telefon reads each setting from QualityStore on every call and
 * appends the network part from set, so the text always shows the current values and nothing is
 * cached.
 */
package com.melvivel.phone

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Шапка сеанса: одна строка со сведениями об аппарате, настройках качества
 * и сети телефона.
 */
object Shapka {
    fun telefon(context: Context): String {
        val settings = QualityStore.load(context)
        // Build.SOC_MODEL exists only from API 31 (S), so older devices report Build.HARDWARE
        // instead.
        val proc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
        return "ШАПКА СЕАНСА | Телефон 74 (ODIN-74.1, код 1741) | что поменяно: два в одном: Как 73 + правило пары: доступ от ТВ — только с этим ТВ (tv_do по номеру ТВ, ворота переспрашивают ТВ); ТВ-половина: QR «Приложение для телефона», пока не приходил ни один телефон; пара с ТВ 47 | аппарат ${Build.MANUFACTURER} ${Build.MODEL}" +
            ", Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), чип $proc, WebRTC 125.6422.07" +
            " | настройки: поток ${settings.bitrateKbps} кбит" +
            ", съёмка ${QualityStore.loadCaptureMax(context)}, кадры ${QualityStore.loadFps(context)}" +
            ", задержка картинки ${settings.renderLeadMs} мс" +
            ", кодек ${QualityStore.loadCodec(context)}" +
            ", High нет, кодировщик реального времени нет, испытания «WebRTC-ForceSendPlayoutDelay/min_ms:175,max_ms:175/WebRTC-ZeroHertzScreenshare/Enabled/WebRTC-AndroidNetworkMonitor-IsAdapterAvailable/Disabled/WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/», Wi-Fi-замок ${if (QualityStore.loadWifiZamok(context)) "вкл" else "выкл"}" +
            " | сеть: ${set(context)}"
    }

    /**
     * Any failure, such as a missing service or a refused permission, is caught and turned into
     * text, so the header is still built.
     */
    private fun set(context: Context): String = try {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifi.connectionInfo
        val ip = info.ipAddress
        val addr = "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}.${(ip shr 24) and 0xff}"
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any network with a VPN transport counts, not only the active one.
        val vpn = cm.allNetworks.any { net ->
            cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        "Wi-Fi ${info.rssi} дБм, ${info.frequency} МГц, ${info.linkSpeed} Мбит, адрес $addr" +
                if (vpn) " | \u26a0\ufe0f НА ТЕЛЕФОНЕ ВКЛЮЧЁН VPN" else " | VPN нет"
    } catch (t: Throwable) {
        "не прочитать: ${t.message}"
    }
}
