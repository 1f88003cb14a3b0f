package com.melvivel.phone

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.SystemClock
import com.melvivel.shared.Env
import com.melvivel.shared.Telemetry
import kotlin.concurrent.thread

/**
 * Пока идёт эфир, раз в [periodMs] собирает среду телефона (WiFi, процессор, температура,
 * исходящий поток) и передаёт её в [Telemetry]; готовое предупреждение уходит в заметки.
 *
 * **Режим «только обстановка»** ([tolkoObstanovka]) — вместо тика телеметрии в заметки
 * пишется только описание среды.
 */
class Reporter(

    private val context: Context,

    private val telemetry: Telemetry,

    private val periodMs: Long = 5_000L,

    /** true — телеметрия кадров не считается, пишется только описание среды. */
    private val tolkoObstanovka: Boolean = false,

) {

    @Volatile private var running = false

    private var worker: Thread? = null



    // CPU процесса считается по разнице тиков /proc/self/stat между замерами. Температуру

    // батареи кэшируем на 30 с — она меняется медленно.

    private var lastCpu: CpuSample? = null

    private var lastTx: Long = -1L

    private var lastTxAt: Long = 0L

    private var tempCache: Double? = null

    private var tempAt: Long = 0L



    fun start() {

        if (running) return

        running = true

        telemetry.startedAt(System.currentTimeMillis())

        worker = thread(isDaemon = true, name = "melvivel-reporter") {

            while (running) {

                try {

                    Thread.sleep(periodMs)

                } catch (e: InterruptedException) {

                    break

                }

                // stop() may clear running while the sleep finishes normally, so check again to
                // avoid one extra sample after stop.
                if (!running) break

                // A failing sample or note is dropped so the worker thread keeps running.
                runCatching {

                    if (tolkoObstanovka) {

                        note("обстановка: ${env().describe()}")

                    } else {

                        val s = telemetry.tick(System.currentTimeMillis(), env())

                        if (s != null) note(s)

                    }

                }

            }

        }

    }



    fun stop() {

        running = false

        // Interrupting wakes the sleeping worker, so it ends without waiting out periodMs.
        worker?.interrupt()

        worker = null

    }



    /** Среда телефона. Любое из полей может быть null — «нет данных», а не «0». */

    private fun env(): Env {

        val wifi = wifi()

        // An RSSI of 0 or -127 and below is treated as no signal data rather than a real level.
        val rssi = wifi?.rssi?.takeIf { it != 0 && it > -127 }

        val link = wifi?.linkSpeed?.takeIf { it > 0 }

        // Frequency is in MHz; anything above 4000 counts as the 5 GHz band.
        val band = wifi?.let { if (it.frequency > 4_000) "5 ГГц" else "2,4 ГГц" }

        val cpu = cpuPercent()

        val temp = batteryTempC()

        val tx = txMbits()

        return Env(rssi, link, band, cpu, temp, tx)

    }



    /** Исходящий поток приложения в Мбит/с по UID-счётчику TrafficStats между двумя замерами. */

    private fun txMbits(): Double? = runCatching {

        val now = android.net.TrafficStats.getUidTxBytes(android.os.Process.myUid())

        if (now < 0) return@runCatching null

        val nowMono = SystemClock.elapsedRealtime()

        val prevBytes = lastTx

        val prevAt = lastTxAt

        lastTx = now

        lastTxAt = nowMono

        // The first reading only stores the baseline. Example: 1,250,000 bytes over 2000 ms is 10
        // Mbit / 2 s = 5.0 Mbit/s.
        if (prevBytes < 0 || nowMono <= prevAt) null

        else ((now - prevBytes) * 8.0 / 1_000_000.0) / ((nowMono - prevAt) / 1000.0)

    }.getOrNull()



    private fun wifi(): android.net.wifi.WifiInfo? = runCatching {

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        @Suppress("DEPRECATION")

        wm.connectionInfo

    }.getOrNull()



    private fun batteryTempC(): Double? {

        val now = SystemClock.elapsedRealtime()

        // tempAt is set before the read, and a null result is not cached, so a failed read is
        // retried on the next call.
        tempCache?.let { if (now - tempAt < 30_000) return it }

        tempAt = now

        val v = readBatteryTempC()

        tempCache = v

        return v

    }



    private fun readBatteryTempC(): Double? = runCatching {

        // A null receiver only returns the current sticky battery intent and registers nothing.
        val intent = context.applicationContext.registerReceiver(

            null,

            IntentFilter(Intent.ACTION_BATTERY_CHANGED),

        )

        val t = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1

        // The extra is in tenths of a degree, so 315 becomes 31.5; 0 or a missing value means no
        // data.
        if (t <= 0) null else t / 10.0

    }.getOrNull()



    /** Загрузка процессора: прирост тиков utime + stime, делённый на прошедшее время. */

    private fun cpuPercent(): Int? = runCatching {

        val s = java.io.File("/proc/self/stat").readText().split(" ")

        val total = s[13].toLong() + s[14].toLong()  // utime + stime, тики

        val nowMs = SystemClock.elapsedRealtime()

        val prev = lastCpu

        lastCpu = CpuSample(total, nowMs)

        // The first call only stores the sample. Example: 50 ticks over 5000 ms gives 50 * 1000 /
        // 5000 = 10.
        if (prev == null || nowMs - prev.atMs <= 0) null

        else ((total - prev.ticks) * 1000L / (nowMs - prev.atMs)).toInt()

    }.getOrNull()



    private data class CpuSample(val ticks: Long, val atMs: Long)

}
