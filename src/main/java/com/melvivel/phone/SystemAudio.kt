package com.melvivel.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Системный звук показа: звук других приложений снимается с проекции экрана
 * (AudioPlaybackCapture), копится в кольце и кладётся в буфер записи WebRTC
 * вместо микрофона, с задержкой [setDelayMs] вровень с картинкой.
 */
class SystemAudio(private val note: (String) -> Unit, private val context: Context) {
    private val zamok = Any()
    private var chastota = 0
    private var kanaly = 0
    private var kolco = ByteArray(0)
    private var chtenie = 0
    private var vKolce = 0
    private var zaderzhkaMs = 0
    // После старта, смены задержки или недобора сначала копим задержку, потом отдаём.
    private var kopim = true
    private var proekciya: MediaProjection? = null
    private var zapis: AudioRecord? = null
    private var potok: Thread? = null
    @Volatile private var rabotaem = false

    /** Сколько раз буфер записи пришлось отдать тишиной, пока звук снимался. */
    @Volatile var underruns = 0L
        private set

    /** Формат модуля записи WebRTC: новый формат — новое кольцо на 1 с и новый съём. */
    fun ensure(sampleRate: Int, channelCount: Int) {
        if (sampleRate == chastota && channelCount == kanaly) return
        synchronized(zamok) {
            chastota = sampleRate
            kanaly = channelCount
            kolco = ByteArray(sampleRate * channelCount * 2)
            chtenie = 0; vKolce = 0; kopim = true
        }
        zapustit()
    }

    /** Проекция, с которой снимается звук; съём начнётся, как только известен формат. */
    fun prepare(mp: MediaProjection) {
        proekciya = mp
        zapustit()
    }

    fun setDelayMs(ms: Int) = synchronized(zamok) { zaderzhkaMs = ms; kopim = true }

    /** Заполняет буфер записи на месте: из кольца, а пока звука нет — тишиной. */
    fun fill(buffer: ByteBuffer) {
        val out = ByteArray(buffer.capacity())
        synchronized(zamok) {
            val zapas = bajty(zaderzhkaMs)
            if (kopim && vKolce >= zapas + out.size) kopim = false
            if (!kopim && vKolce < out.size) {
                kopim = true
                underruns++
            }
            if (!kopim) {
                // Больше задержки на 100 мс не держим: лишнее выбрасываем, чтобы звук не отставал.
                val lishnee = vKolce - out.size - zapas - bajty(100)
                if (lishnee > 0) propustit(lishnee - lishnee % (kanaly * 2))
                for (i in out.indices) out[i] = kolco[(chtenie + i) % kolco.size]
                propustit(out.size)
            }
        }
        buffer.duplicate().apply { clear(); put(out) }
    }

    /** Заполненность кольца, %. */
    fun ringFill(): Int = synchronized(zamok) { if (kolco.isEmpty()) 0 else vKolce * 100 / kolco.size }

    @Synchronized
    fun zakryt() {
        rabotaem = false
        potok?.join(500); potok = null
        runCatching { zapis?.stop() }
        zapis?.release(); zapis = null
        proekciya = null
    }

    @Synchronized
    private fun zapustit() {
        val mp = proekciya ?: return
        if (chastota == 0) return
        rabotaem = false
        potok?.join(500)
        zapis?.release(); zapis = null
        if (Build.VERSION.SDK_INT < 29) { note("системный звук: нужен Android 10"); return }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            note("системный звук: нет разрешения на запись звука")
            return
        }
        val rec = runCatching {
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(chastota)
                .setChannelMask(if (kanaly == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO)
                .build()
            val chto = AudioPlaybackCaptureConfiguration.Builder(mp)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(bajty(100))
                .setAudioPlaybackCaptureConfig(chto).build().apply { startRecording() }
        }.getOrElse { note("системный звук не снять: ${it.message}"); return }
        zapis = rec
        rabotaem = true
        potok = thread(isDaemon = true, name = "system-audio") {
            val buf = ByteArray(bajty(10))
            while (rabotaem) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) break
                synchronized(zamok) { polozhit(buf, n) }
            }
        }
        note("системный звук: снимаю $chastota Гц, каналов $kanaly")
    }

    /** Дописывает в кольцо; переполнение вытесняет самое старое. */
    private fun polozhit(b: ByteArray, n: Int) {
        if (kolco.isEmpty() || n > kolco.size) return
        if (vKolce + n > kolco.size) propustit(vKolce + n - kolco.size)
        val kuda = chtenie + vKolce
        for (i in 0 until n) kolco[(kuda + i) % kolco.size] = b[i]
        vKolce += n
    }

    private fun propustit(n: Int) {
        chtenie = (chtenie + n) % kolco.size
        vKolce -= n
    }

    /** Байт в [ms] миллисекундах звука, целыми кадрами. */
    private fun bajty(ms: Int) = chastota * ms / 1000 * kanaly * 2
}
