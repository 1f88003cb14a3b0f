package com.melvivel.tv

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

import com.melvivel.shared.Ryad

import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Выдержка кадров WebRTC перед выводом на [ekran]: кадр копируется
 * (в I420 или на видеочипе через [GpuKopiya]) и выводится через
 * [zaderzhkaMs] мс по часам отдельного потока. При включённом
 * выравнивании кадры ставятся с ровным средним шагом.
 */
class PriderzhkaKadrov(private val ekran: VideoSink) : VideoSink {

    // Поток, на котором задержанные кадры уходят на экран.
    private val potok = HandlerThread("priderzhka-kadrov").apply { start() }
    /**
     * Handler times use the uptimeMillis clock, so frame scheduling below must read
     * SystemClock.uptimeMillis.
     */
    private val ruka = Handler(potok.looper)

    /** Выдержка кадра, мс (0–[MAKSIMUM_MS]); 0 — кадры идут на экран сразу. */
    @Volatile
    var zaderzhkaMs = 0
        set(value) {
            // Clamped to 0..MAKSIMUM_MS: 1000 becomes 800, and -5 becomes 0. Setting the same
            // value again keeps the current base and the queued frames.
            val mirit = value.coerceIn(0, MAKSIMUM_MS)
            if (mirit != field) {
                field = mirit
                otschyotEst = false
                // Queued frames still run, but their captured generation no longer matches, so
                // they skip the screen and are only released.
                pokolenie++  // отменить кадры, задержанные с прежней выдержкой
            }
        }
    @Volatile private var otschyotEst = false
    private var bazaMetkaMs = 0L        // метка кадра в начале отсчёта, мс
    private var bazaChasyMs = 0L        // то же в часах вывода (SystemClock.uptimeMillis)
    private var sleduyushiyPokaz = 0L   // когда по ровному шагу выводить следующий кадр
    private var srednijMs = 0.0         // сглаженный шаг меток между кадрами
    private var proshlayaRovnayaMetka = 0L
    private var diagT = 0L              // когда последний раз писали матрицу
    private var diagW = 0
    private var diagH = 0
    private var diagEshche = 0          // сколько раз ещё писать матрицу без паузы
    @Volatile var gpu: GpuKopiya? = null  // копирование на видеочипе, если есть
    // Atomic: frames arrive on the decoder thread while queued ones leave on potok.
    private val vOcheredi = AtomicInteger()
    @Volatile private var pokolenie = 0

    @Throws(IOException::class)
    private fun zhurnalMatricy(frame: VideoFrame) {
        val buf = frame.buffer
        val sejchas = SystemClock.elapsedRealtime()
        val novoe = buf.width != diagW || buf.height != diagH
        if (novoe) { diagW = buf.width; diagH = buf.height; diagEshche = 5 }
        // After a size change, this frame and the next four are logged. After that, at most one
        // line is written per 5000 ms.
        if (!novoe && diagEshche <= 0 && sejchas - diagT < 5000) return
        if (diagEshche > 0) diagEshche--
        diagT = sejchas
        val matr = FloatArray(9)
        (buf as? VideoFrame.TextureBuffer)?.transformMatrix?.getValues(matr)
        Log.i("MelviVel", "матрица: кадр ${buf.width}×${buf.height}" +
            " пов ${frame.rotation} ${buf.javaClass.simpleName}" +
            " [${matr.joinToString(" ") { "%.4f".format(Locale.US, it) }}]")
    }

    override fun onFrame(frame: VideoFrame) {
        // A logging failure must not stop the frame.
        runCatching { zhurnalMatricy(frame) }
        otmetitPrihod(frame.timestampNs)
        prishloKadrov++
        val vyderzhka = zaderzhkaMs
        // The delay is read once so that a concurrent change cannot mix two values within one
        // frame.
        if (vyderzhka <= 0) {
            // Без выдержки — сразу на экран; отсчёт потом начнётся заново.
            if (otschyotEst) { otschyotEst = false }
            otmetitPokaz()
            // The original frame goes out on the caller's thread, without a copy.
            ekran.onFrame(frame)
            return
        }
        // Текстурный кадр при наличии видеочипа копируется там.
        val gpuKopiya = gpu
        if (gpuKopiya != null && frame.buffer is VideoFrame.TextureBuffer) {
            cherezVideochip(frame, gpuKopiya, vyderzhka)
            return
        }
        // Иначе — копия в I420; не вышло — кадр сразу на экран.
        val i420 = runCatching { frame.buffer.toI420() }.getOrNull()
        // If the I420 conversion throws, the frame goes out immediately, undelayed.
        if (i420 == null) { otmetitPokaz(); ekran.onFrame(frame); return }
        val otlozhennyj = VideoFrame(i420, frame.rotation, frame.timestampNs)
        val sejchas = SystemClock.uptimeMillis()
        val metkaMs = frame.timestampNs / 1_000_000
        // Метка ушла назад или прыгнула дальше RAZRYV_MS — отсчёт заново.
        if (otschyotEst) {
            // Example: base mark 10_000 ms and mark 13_500 give a jump of 3500 > 3000, so this
            // frame becomes the new base.
            val razryv = metkaMs < bazaMetkaMs ||
                metkaMs - bazaMetkaMs > RAZRYV_MS
            if (razryv) {
                bazaMetkaMs = metkaMs
                bazaChasyMs = sejchas
            }
        } else {
            bazaMetkaMs = metkaMs
            bazaChasyMs = sejchas
            otschyotEst = true
        }
        val derzhkaKadra = metkaMs - bazaMetkaMs
        // Example: base clock 50_000, base mark 10_000, mark 10_033 and delay 200 give a show time
        // of 50_233.
        val okno = bazaChasyMs + derzhkaKadra + vyderzhka
        var pokaz = okno
        if (okno <= sejchas) {
            // Кадр опоздал — сдвинуть отсчёт и выводить сейчас.
            bazaChasyMs = sejchas - derzhkaKadra
            pokaz = sejchas
        }
        if (vyravnivat) {
            val shag = metkaMs - proshlayaRovnayaMetka
            proshlayaRovnayaMetka = metkaMs
            // The first step is measured from mark 0 and falls outside 5..500, so it is ignored.
            // Example: mean 33.0 and step 40 give 33×0.875 + 40×0.125 = 33.875.
            if (shag in 5L..500L)                      // выбросы шага не учитываются
                srednijMs = if (srednijMs == 0.0) shag.toDouble() else srednijMs * 0.875 + shag * 0.125
            val srMs = srednijMs.toLong()
            if (srMs > 0L) {
                val otklon = abs(pokaz - sleduyushiyPokaz)
                // Zero means there is no grid yet. Within 60 ms the frame snaps onto the grid;
                // otherwise the grid restarts at this frame.
                if (sleduyushiyPokaz != 0L && otklon <= DOPUSK_MS) {
                    rovnyh++
                    pokaz = sleduyushiyPokaz          // в пределах допуска — ровно по шагу
                } else {
                    sleduyushiyPokaz = pokaz
                    poMetke++
                }
                // A snapped time may already be past. postAtTime then runs the frame at once.
                sleduyushiyPokaz += srMs
            }
        }
        // At most 64 frames wait. A frame beyond that is released and never shown.
        if (vOcheredi.get() >= MAKS_V_OCHEREDI) {
            // Очередь полна — кадр выбрасывается.
            otlozhennyj.release()
            return
        }
        vOcheredi.incrementAndGet()
        val t0 = pokolenie
        ruka.postAtTime({
            // runCatching ensures the copy is released and its slot freed even if ekran throws.
            if (t0 == pokolenie) runCatching { otmetitPokaz(); ekran.onFrame(otlozhennyj) }
            otlozhennyj.release()
            vOcheredi.decrementAndGet()
        }, pokaz)
    }

    /**
     * Скопировать кадр на видеочипе и вывести копию после выдержки.
     */
    private fun cherezVideochip(frame: VideoFrame, gpu: GpuKopiya, vyderzhka: Int) {
        val sejchas = SystemClock.uptimeMillis()
        val metkaMs = frame.timestampNs / 1_000_000
        // Метка ушла назад или прыгнула дальше RAZRYV_MS — отсчёт заново.
        if (otschyotEst) {
            val razryv = metkaMs < bazaMetkaMs ||
                metkaMs - bazaMetkaMs > RAZRYV_MS
            if (razryv) {
                bazaMetkaMs = metkaMs
                bazaChasyMs = sejchas
            }
        } else {
            bazaMetkaMs = metkaMs
            bazaChasyMs = sejchas
            otschyotEst = true
        }
        val derzhkaKadra = metkaMs - bazaMetkaMs
        val okno = bazaChasyMs + derzhkaKadra + vyderzhka
        var pokaz = okno
        if (okno <= sejchas) {
            // Кадр опоздал — сдвинуть отсчёт и выводить сейчас.
            bazaChasyMs = sejchas - derzhkaKadra
            pokaz = sejchas
        }
        if (vyravnivat) {
            val shag = metkaMs - proshlayaRovnayaMetka
            proshlayaRovnayaMetka = metkaMs
            if (shag in 5L..500L)
                srednijMs = if (srednijMs == 0.0) shag.toDouble() else srednijMs * 0.875 + shag * 0.125
            val srMs = srednijMs.toLong()
            if (srMs > 0L) {
                val otklon = abs(pokaz - sleduyushiyPokaz)
                if (sleduyushiyPokaz != 0L && otklon <= DOPUSK_MS) {
                    rovnyh++
                    pokaz = sleduyushiyPokaz
                } else {
                    sleduyushiyPokaz = pokaz
                    poMetke++
                }
                sleduyushiyPokaz += srMs
            }
        }
        // Fixed here because it is used inside the copy callback.
        val kogda = pokaz
        // When the queue is full, the frame is dropped without being retained or copied.
        if (vOcheredi.get() >= MAKS_V_OCHEREDI) return
        vOcheredi.incrementAndGet()
        val t0 = pokolenie
        frame.retain()                          // кадр нужен, пока идёт копирование
        gpu.skopirovat(frame) { kopiya ->
            frame.release()
            // A failed copy frees its slot, and the frame is not shown.
            if (kopiya == null) { vOcheredi.decrementAndGet(); return@skopirovat }
            ruka.postAtTime({
                if (t0 == pokolenie) runCatching { otmetitPokaz(); ekran.onFrame(kopiya) }
                kopiya.release()
                vOcheredi.decrementAndGet()
            }, kogda)
        }
    }

    /**
     * Queued frames are released without display. The thread keeps running.
     */
    fun stop() { pokolenie++; otschyotEst = false }

    companion object {

        private const val RAZRYV_MS = 3000L   // скачок метки, после которого отсчёт начинается заново
        private const val DOPUSK_MS = 60       // допуск для вывода «ровно по шагу», мс
        private const val MAKS_V_OCHEREDI = 64
        const val MAKSIMUM_MS = 800
        // Выравнивать вывод кадров по среднему шагу меток.
        @Volatile var vyravnivat = true
        // Сколько кадров пришло всего.
        @Volatile var prishloKadrov = 0L
        // Ряды приборов: шаг меток, приход и показ кадров.
        val ryadMetka = Ryad("снял телефон")
        val ryadPrihod = Ryad("дошло до нас")
        val ryadPokaz = Ryad("показано")
        // Сколько кадров выведено ровно по шагу и сколько — по своей метке.
        @Volatile var rovnyh = 0
        @Volatile var poMetke = 0

        /**
         * While false, otmetitPrihod and otmetitPokaz add nothing to the rows.
         */
        private const val PRIBORY = false

        @Volatile private var proshlayaMetkaMs = 0L

        /** Отметить приход кадра и шаг его метки; только при включённых приборах. */
        fun otmetitPrihod(metkaNs: Long) {
            if (!PRIBORY) return
            ryadPrihod.otmetit()
            val metka = metkaNs / 1_000_000
            val predydushaya = proshlayaMetkaMs
            proshlayaMetkaMs = metka
            // Only positive steps under 1000 ms are recorded, so the first frame and mark jumps
            // are skipped.
            if (predydushaya != 0L && metka > predydushaya && metka - predydushaya < 1000)
                ryadMetka.dobavit(metka - predydushaya)
        }

        /** Отметить вывод кадра на экран. */
        fun otmetitPokaz() {
            if (PRIBORY) ryadPokaz.otmetit()
        }

        /** Строка пути кадра для тихого снимка; счётчики выравнивания обнуляются. */
        fun snyatIObnulit(): String {
            val metSnyat = ryadMetka.snyat()
            val prSnyat = ryadPrihod.snyat()
            val pSnyat = ryadPokaz.snyat()
            val vyravn = if (vyravnivat) "ВКЛ" else "выкл"
            val rovno = "выравнивание: $vyravn, ровно показано $rovnyh, по метке $poMetke"
            // The alignment counters are reported and reset whether or not PRIBORY is on.
            rovnyh = 0; poMetke = 0
            return "ПУТЬ КАДРА | $metSnyat || $prSnyat || $pSnyat || $rovno"
        }
    }
}
