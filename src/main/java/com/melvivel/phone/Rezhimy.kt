package com.melvivel.phone

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import com.melvivel.shared.NaborRezhima
import com.melvivel.shared.QualitySettings
import com.melvivel.shared.Rezhim
import com.melvivel.shared.RezhimRaschet
import kotlinx.coroutines.flow.MutableStateFlow

/**

 * Режим = шаблон под жанр. Здесь — состояние: какой режим выбран и строка с его цифрами. Сам

 * расчёт — в shared/RezhimRaschet.

 */

object Rezhimy {

    /** Выбранный режим. */

    val vybran = MutableStateFlow<Rezhim?>(Rezhim.KINO)



    /** Готовое описание текущих настроек для показа. */

    val stroka = MutableStateFlow("")



    /** Длинная сторона экрана ТВ; 0 — неизвестна. */

    @Volatile var tvLong: Int = 0



    /** Максимальная частота экрана ТВ; 0 — телевизор её не сообщил. */

    @Volatile var tvHz: Int = 0



    fun init(context: Context) {

        vybran.value = QualityStore.loadRezhim(context)

        obnovitStroku(context)

    }



    fun obnovitStroku(context: Context) {

        val s = QualityStore.load(context)

        // Integer division, so 4500 kbit is shown as 4 Mbit.
        stroka.value = "${QualityStore.loadFps(context)} кадров · до ${s.bitrateKbps / 1000} Мбит" +

            " · картинка позже ${s.renderLeadMs} мс"

    }



    /** Набор чисел режима с учётом экранов телефона и ТВ. */

    fun nabor(context: Context, rezhim: Rezhim): NaborRezhima = RezhimRaschet.nabor(

        rezhim,

        phoneLong(context),

        phoneHz(context),

        tvLong,

        QualityStore.loadCodec(context),

        tvHz,

    )



    /**

     * Включение режима: сохраняем поток, кадры и съёмку режима, сглаживание сбрасываем в 0,

     * остальные ручки возвращаем в автомат, запоминаем режим и обновляем идущий эфир.

     */

    fun primenit(context: Context, rezhim: Rezhim, otkuda: String) {

        // Smoothing is always 0 after applying a mode, whatever the calculation returned.
        val v = nabor(context, rezhim).copy(sglazhMs = 0)

        val s = QualityStore.load(context)

        // Take a snapshot before saving so the live stream is compared with the previous values.
        val bylo = NaborRezhima(

            potokKbit = s.bitrateKbps,

            kadry = QualityStore.loadFps(context),

            syomka = QualityStore.loadCaptureMax(context),

            sglazhMs = s.renderLeadMs,

        )



        QualityStore.save(

            context,

            QualitySettings(

                bitrateKbps = v.potokKbit,

                renderLeadMs = v.sglazhMs,

                audioTrimMs = s.audioTrimMs,

                autoSyncEnabled = s.autoSyncEnabled,

            ),

        )

        QualityStore.saveFps(context, v.kadry)

        QualityStore.saveCaptureMax(context, v.syomka)

        // This runs after the mode's values are saved; the remaining settings go back to
        // automatic.
        QualityStore.returnAllToAuto(context)

        QualityStore.saveRezhim(context, rezhim)

        obnovitStroku(context)



        // В идущем эфире меняем на лету только то, что изменилось.

        if (MirrorService.active.value) {

            if (v.potokKbit != bylo.potokKbit) MirrorService.setBitrateLive(context, v.potokKbit)

            // смена съёмки уже включает кадры, поэтому одно из двух

            if (v.syomka != bylo.syomka) MirrorService.setCaptureLive(context, v.syomka)

            else if (v.kadry != bylo.kadry) MirrorService.setFpsLive(context, v.kadry)

        }

        // Runs whether or not a broadcast is active.
        CastLink.pushTune(context)

        // оверлей-панель, если она на экране, переставляет кнопку под новые значения

        runCatching { OverlayPanel.perestavitKnopku(context) }



        note(

            "режим «${rezhim.nazvanie}» ($otkuda): поток ${v.potokKbit / 1000} Мбит, кадры " +

                "${v.kadry}, съёмка ${v.syomka}, сглаживание ${v.sglazhMs} мс; ТВ ${tvLong.takeIf { it > 0 } ?: "?"}," +

                " экран телефона ${phoneLong(context)} / ${phoneHz(context)} Гц" +

                (if (tvHz > 0) ", экран ТВ до $tvHz Гц" else ""),

        )

    }



    /**

     * Телевизор сообщил длинную сторону экрана и поддерживаемые частоты. Выбранный режим

     * применяется заново с новыми данными.

     */

    fun tvPozdorovalsya(context: Context, screenLongSide: Int, chastoty: List<Float> = emptyList()) {

        tvLong = screenLongSide

        // Takes the highest rate, rounded. Example: [59.94, 119.88] gives 120; an empty list gives
        // 0.
        tvHz = chastoty.maxOrNull()?.let { Math.round(it) } ?: 0

        if (chastoty.isNotEmpty()) note("телевизор умеет частоты: ${chastoty.joinToString { "%.2f".format(it) }} Гц")

        // With no mode selected, only the TV data is stored.
        vybran.value?.let { primenit(context, it, "телевизор $screenLongSide") }

    }



    /** Длинная сторона экрана телефона; при ошибке — по DisplayMetrics. */

    fun phoneLong(context: Context): Int = runCatching {

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // API 30 and above uses the maximum window bounds; older versions use the real size of the
        // default display.
        if (Build.VERSION.SDK_INT >= 30) {

            val b = wm.maximumWindowMetrics.bounds

            maxOf(b.width(), b.height())

        } else {

            val p = Point()

            @Suppress("DEPRECATION")

            wm.defaultDisplay.getRealSize(p)

            maxOf(p.x, p.y)

        }

    }.getOrElse {

        val dm = context.resources.displayMetrics

        maxOf(dm.widthPixels, dm.heightPixels)

    }



    /** Наибольшая частота экрана телефона, не меньше 24 Гц; при ошибке — 60. */

    fun phoneHz(context: Context): Int = runCatching {

        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

        val supported = display.supportedModes.maxOfOrNull { it.refreshRate } ?: 0f

        // Example: modes of 60 and 90 give 90. toInt truncates, so 59.94 becomes 59. The result is
        // never below 24.
        maxOf(supported, display.refreshRate).toInt().coerceAtLeast(24)

    }.getOrDefault(60)

}
