package com.melvivel.tv

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import com.melvivel.shared.ChastotaRaschet
import com.melvivel.shared.DiagLog
import com.melvivel.shared.RezhimEkrana
import com.melvivel.shared.Ustoychivost

// Пока идёт показ в режиме «Кино», раз в секунду меряем частоту пришедших кадров
// и ставим режим экрана ТВ с подходящей частотой; по окончании возвращаем выбор системе.
object ChastotaEkrana {

    /** Выбран режим «Кино». */
    @Volatile var kino = false

    /** Идёт показ. */
    @Volatile var pokaz = false

    private val handler = Handler(Looper.getMainLooper())
    private val ust = Ustoychivost()
    private var okno: Activity? = null
    /**
     * Zero is a real value here. It means no preference and lets the system pick the mode. shag
     * and vernut test it to know whether a mode must be handed back.
     */
    private var postavlen = 0          // id режима, который мы поставили; 0 — не трогали
    private var poslednyayaSmena = 0L  // когда меняли последний раз
    private val zamery = ArrayDeque<Pair<Long, Long>>()  // (время, счётчик пришедших кадров)

    private fun ekran(context: Context): Display? =
        (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)

    fun privyazat(activity: Activity) {
        okno = activity
        val displej = ekran(activity)
        val sejchas = displej?.mode
        val vse = displej?.supportedModes

        val vseText = if (displej == null || vse == null) "?"
        else vse.joinToString { "${it.modeId}:${it.physicalWidth}×${it.physicalHeight}@${it.refreshRate}" }
        DiagLog.add("экран ТВ: сейчас ${sejchas?.let { "${it.physicalWidth}×${it.physicalHeight} ${it.refreshRate} Гц" }}, " +
                "режимы: $vseText")

        // не ставим тик в очередь дважды
        handler.removeCallbacks(tik)
        handler.post(tik)
    }

    fun otvyazat() {
        handler.removeCallbacks(tik)
        // Must run before okno is cleared, because vernut needs the activity to reset the window
        // attribute.
        vernut("приложение свёрнуто")
        okno = null
    }

    /** Режимы экрана ТВ с тем же разрешением, что сейчас; при сбое — пусто. */
    fun rezhimy(context: Context): List<RezhimEkrana> {
        return runCatching {
            val displej = ekran(context) ?: return emptyList()
            val sejchas = displej.mode
            displej.supportedModes
                .filter { it.physicalWidth == sejchas.physicalWidth && it.physicalHeight == sejchas.physicalHeight }
                .map { RezhimEkrana(it.modeId, it.refreshRate) }
        }.getOrDefault(emptyList())
    }

    fun chastoty(context: Context): List<Float> =
        rezhimy(context).map { it.hz }.distinct().sorted()

    private val tik = object : Runnable {
        override fun run() {
            runCatching { shag() }.onFailure { DiagLog.add("частота экрана: сбой ${it.message}") }
            // Re-posts itself even after a failure, so the loop keeps going once a second until
            // otvyazat removes it.
            handler.postDelayed(this, 1000)
        }
    }

    private fun shag() {
        val okno = okno ?: return
        val sek = SystemClock.elapsedRealtime()

        if (pokaz && kino) {
            // замер: сверяем (время, счётчик) с самой старой отметкой в окне до 4 с
            zamery.addLast(sek to PriderzhkaKadrov.prishloKadrov)
            // At least one sample is always kept. Example: with samples at 1000 to 5000 ms and sek
            // = 5000, the 0 ms sample goes, the oldest is 1000, and proshlo = 4000. A 96-frame
            // rise then gives fps 24.0.
            while (zamery.size > 1 && sek - zamery.first().first > 4000) zamery.removeFirst()

            val staryy = zamery.first()
            val proshlo = sek - staryy.first
            // For the first few ticks of a show the window is shorter than 3.5 s, so no rate is
            // computed yet.
            if (proshlo < 3500) return       // окно замера ещё не набралось

            val fps = (zamery.last().second - staryy.second) * 1000.0 / proshlo

            // выбор класса и режима — в shared, тут только смена режима
            val klass = ust.podat(sek, ChastotaRaschet.klass(fps))
            // Only a non-null class returned by ust leads to a mode change.
            if (klass != null) {
                // A zero poslednyayaSmena means nothing has changed yet, so the first change is
                // never delayed.
                if (poslednyayaSmena != 0L && sek - poslednyayaSmena < 20_000) return // не чаще раза в 20 с
                val displej = ekran(okno) ?: return
                val vybran = ChastotaRaschet.vybrat(klass, rezhimy(okno), displej.mode.refreshRate) ?: return
                val id = vybran.id; val gc = vybran.hz
                postavit(okno, id, "кино ${klass} к/с (замер ${"%.1f".format(fps)}): экран ${"%.2f".format(displej.mode.refreshRate)} → ${"%.2f".format(gc)} Гц")
                poslednyayaSmena = sek        // ставим — значит запомнить
            }
            return
        }

        // кино нет — пусть всё будет как было
        zamery.clear(); ust.sbros()
        if (postavlen != 0) vernut(if (!pokaz) "показ кончился" else "выбран не «Кино»")
    }

    private fun postavit(a: Activity, id: Int, zachem: String) {
        // 0 — предпочтения нет, режим выбирает система
        val attributes = a.window.attributes
        attributes.preferredDisplayModeId = id
        a.window.attributes = attributes
        postavlen = id
        DiagLog.add("частота экрана: $zachem")
    }

    private fun vernut(pochemu: String) {
        val a = okno ?: return
        if (postavlen == 0) return
        runCatching { postavit(a, 0, "вернул системе — $pochemu") }
        // Cleared even if postavit threw, so a failed reset is not retried every second.
        postavlen = 0
        poslednyayaSmena = 0L
    }
}
