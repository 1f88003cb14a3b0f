package com.melvivel.phone

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class TvDiscovery(context: Context) {

    private companion object {
        /** Ключ в SharedPreferences, под которым хранится адрес последнего телевизора. */
        const val KEY_POSLEDNIY = "posledniy_tv"
    }

    // поиск телевизоров через NSD (mDNS)
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val prefs = context.getSharedPreferences("poisk_tv", Context.MODE_PRIVATE)
    private val _endpoints = MutableStateFlow<List<TvEndpoint>>(emptyList())
    val endpoints: StateFlow<List<TvEndpoint>> = _endpoints
    private var listener: NsdManager.DiscoveryListener? = null
    private var zapasnoy: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Добавляет телевизор в список, заменяя запись с тем же адресом.
     * О телевизоре с новым адресом сообщает через Dostup.tvNaiden.
     */
    private fun dobavit(ep: TvEndpoint) {
        // Dostup.tvNaiden fires only for a host not yet in the list, so re-adding a known host
        // never notifies again.
        if (_endpoints.value.none { it.host == ep.host }) Dostup.tvNaiden?.invoke(ep.host)
        // Replacing by host moves the entry to the end of the list, so the list holds at most one
        // entry per host.
        _endpoints.update { spisok -> spisok.filter { it.host != ep.host } + ep }
    }

    /**
     * Запоминает телевизор как последний найденный и кладёт его в список, если его там ещё нет.
     */
    fun zapomnit(ep: TvEndpoint) {
        // Writes only when the host changes, avoiding a prefs write on every call.
        if (prefs.getString(KEY_POSLEDNIY, null) != ep.host) {
            prefs.edit().putString(KEY_POSLEDNIY, ep.host).apply()
        }
        // Unlike dobavit, an existing entry for this host is kept as is, not replaced.
        if (_endpoints.value.none { it.host == ep.host }) dobavit(ep)
    }

    fun start() {
        // Stopping first keeps repeated start calls from leaving an old listener registered or
        // running two fallback loops.
        stop()
        listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("MelviVel", "discovery failed $errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        Log.w("MelviVel", "resolve failed $errorCode")
                    }
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // onServiceLost strips the name the same way, because removal matches by
                        // name, not by host.
                        val name = resolved.serviceName.removePrefix("MelviVel ").trim()
                        // A resolved service without a host address is skipped.
                        val host = resolved.host.hostAddress ?: return
                        val port = resolved.port
                        dobavit(TvEndpoint(name, host, port))
                    }
                })
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                val name = info.serviceName.removePrefix("MelviVel ").trim()
                _endpoints.update { spisok -> spisok.filter { it.name != name } }
            }
        }
        listener?.let { nsd.discoverServices("_melvivel._tcp.", NsdManager.PROTOCOL_DNS_SD, it) }
        // запасной поиск идёт независимо от NSD
        zapasnoy = scope.launch { zapasnoyPoisk() }
    }

    fun stop() {
        // stopServiceDiscovery throws if the listener is not registered; that failure is ignored.
        listener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        listener = null
        zapasnoy?.cancel(); zapasnoy = null
    }

    /**
     * Запасной поиск. Пока список не пуст — раз в 3 с проверяет каждый телевизор и убирает его
     * после двух промахов подряд. Пока список пуст — раз в 2 с опрашивает последний известный
     * телевизор, а на каждом третьем круге обходит свою подсеть.
     */
    private suspend fun zapasnoyPoisk() {
        // NSD results that arrive within these 1.5 s make the first round a health check instead
        // of a subnet walk.
        delay(1500)
        val promahi = LinkedHashMap<String, Int>()
        var krug = 0
        while (true) {
            if (_endpoints.value.isNotEmpty()) {
                _endpoints.value.forEach { ep ->
                    if (TvByAddress.ask(ep.host, 800) != null) promahi.remove(ep.host)
                    else {
                        val n = (promahi[ep.host] ?: 0) + 1
                        promahi[ep.host] = n
                        // Any answer clears the count, so only two misses in a row remove a TV,
                        // roughly 6 s after it goes silent.
                        if (n >= 2) {
                            note("поиск: телевизор ${ep.name} ${ep.host} больше не отвечает — убрал из списка")
                            _endpoints.update { spisok -> spisok.filter { it.host != ep.host } }
                            promahi.remove(ep.host)
                        }
                    }
                }
                // Resetting means that if the list empties, the next round walks the subnet at
                // once and logs as a first walk.
                krug = 0
                delay(3_000)
            } else {
                // сначала пробуем последний известный телевизор по его адресу
                val posledniyHost = prefs.getString(KEY_POSLEDNIY, null)
                if (posledniyHost != null) {
                    val live = TvByAddress.ask(posledniyHost, 800)
                    if (live != null) {
                        note("поиск: последний телевизор $posledniyHost отозвался сам («${live.name}»)")
                        dobavit(live)
                    }
                }
                // если и он не нашёлся — обход своей подсети, на каждом третьем круге
                if (_endpoints.value.isEmpty() && krug % 3 == 0) obkhodSeti(first = krug == 0)
                krug++
                delay(2_000)
            }
        }
    }

    /**
     * Один обход своей подсети /24: найденные телевизоры добавляются в список.
     */
    private suspend fun obkhodSeti(first: Boolean) {
        val mesto = svoyaPodset()
        if (mesto == null) {
            if (first) note("поиск: нет адреса в Wi-Fi — обход сети пропущен")
            return
        }
        val (set, ya) = mesto
        val t0 = System.currentTimeMillis()
        val najdeno: List<TvEndpoint> = obkhod(set, ya)
        for (tv in najdeno) {
            dobavit(tv)
        }
        if (first || najdeno.isNotEmpty()) note(
            "поиск обходом $set.0/24: найдено ${najdeno.size}" +
            (if (najdeno.isNotEmpty()) " (${najdeno.joinToString { "${it.name} ${it.host}" }})" else "") +
            " за ${System.currentTimeMillis() - t0} мс")
    }

    /** Опрашивает адреса 1..254 подсети, кроме своего, и возвращает отозвавшиеся телевизоры. */
    private suspend fun obkhod(set: String, ya: Int): List<TvEndpoint> {
        // не больше 32 одновременных проверок
        val skv = Semaphore(32)
        return coroutineScope {
            (1..254).filter { it != ya }.map { n ->
                async {
                    // All coroutines start at once, but only 32 probe at a time.
                    skv.acquire()
                    try {
                        val host = "$set.$n"
                        // телевизор опрашивается только при открытом порте
                        if (!dvertsaOtkryta(host)) null else TvByAddress.ask(host, 1500)
                    } finally { skv.release() }
                }
            }.awaitAll().filterNotNull()
        }
    }

    /** Был ли уже найден телевизор (сохранён адрес последнего). */
    fun tvBylNayden(): Boolean = prefs.getString(KEY_POSLEDNIY, null) != null

    // открыт ли на адресе порт 8099
    private fun dvertsaOtkryta(host: String): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress(host, 8099), 400) } }.isSuccess

    /** Wi-Fi-подсеть телефона: Pair(первые три октета, свой последний октет) */
    private fun svoyaPodset(): Pair<String, Int>? = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .sortedBy { !it.name.startsWith("wlan") }  // интерфейсы wlan — первыми
            .filter { it.name.startsWith("wlan") || it.name.startsWith("swlan") || it.name.startsWith("ap") }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
            ?.split('.')
            ?.let { parts -> Pair(parts.take(3).joinToString("."), parts[3].toInt()) }
    }.getOrNull()
}
