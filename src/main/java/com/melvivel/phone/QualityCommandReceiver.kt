package com.melvivel.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.melvivel.shared.QualitySettings

import org.webrtc.MelvivelKodirovshchik

/**
 * Принимает команды из терминала: рычаги (битрейт, кадры, съёмка, сглаживание,
 * подстройка звука, зеркало, автосведение), режим (всё в авто / вернуть моё),
 * wifizamok, воспроизведение файла, кодек, режим MTK-кодировщика, запись кадров,
 * метка, подсказка на ТВ, сырая статистика, перевод показа на ТВ, HLS-проба
 * и запрос состояния.
 *
 * Запуск командой:
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --ei bitrate 2000000
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --es mode auto
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --ez rastyanut true
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --es mark "движение заметно"
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --ez rawstats true
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --ez state true
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --es tv 192.168.1.50 --ei tvport 8099
 *   adb shell am broadcast -a com.melvivel.phone.SET_QUALITY --es hls start
 */
class QualityCommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val b = intent.extras ?: return

        // Wi-Fi-замок: --ei wifizamok 1 | 0.
        if (b.containsKey("wifizamok")) {
            val vkl = intent.getIntExtra("wifizamok", 0) == 1
            QualityStore.saveWifiZamok(context, vkl)
            WifiZamok.primenit(context)
            note("команда: Wi-Fi-замок ${if (vkl) "включить" else "выключить"} — сейчас ${WifiZamok.sostoyanie()}")
        }

        // Воспроизведение файла: --es igrat <файл>. Команда работает только
        // на главном экране — иначе обработчика нет.
        b.getString("igrat")?.let { fayl ->
            val igrat = CastLink.igratFayl
            if (igrat == null) note("команда: играть файл — некуда, приложение не на главном экране")
            else {
                igrat(fayl)
                note("команда: играть файл $fayl")
            }
        }

        // Кодек телефона: --es codec h265|h264. Берётся при СЛЕДУЮЩЕМ запуске
        // показа — на идущее видео не влияет.
        b.getString("codec")?.let { k ->
            QualityStore.saveCodec(context, k)
            note("команда: кодек $k — со следующего запуска показа")
        }

        // Режим MTK-кодировщика телефона: --es mtk <режим>.
        // Берётся при СЛЕДУЮЩЕМ запуске показа — на идущее видео не влияет.
        b.getString("mtk")?.let { k ->
            MelvivelKodirovshchik.rezhimMtk = k
            note("команда: режим MTK «$k» — со следующего запуска показа")
        }

        // Запись кадров кодировщика на диск: --ei zapis 10 — 10 секунд.
        if (b.containsKey("zapis")) {
            val sekund = intent.getIntExtra("zapis", 10)
            MelvivelKodirovshchik.zapisPapka = context.getExternalFilesDir("zapis")
            MelvivelKodirovshchik.zapisDoMs = System.currentTimeMillis() + sekund * 1000L
            note("команда: пишу кадры кодировщика $sekund с")
        }

        // Метка в журнале и подсказка на ТВ. --es mark "текст"
        b.getString("mark")?.let { tekst ->
            note("МЕТКА: $tekst")
            CastLink.notice(tekst)
        }

        // Подсказка на экране ТВ, по умолчанию на 4 с.
        // --es notice "текст" [--ei noticeMs 6000]
        b.getString("notice")?.let { tekst ->
            CastLink.notice(tekst, b.getInt("noticeMs", 4000))
        }

        // Сырая статистика от ТВ. --ez rawstats true
        if (b.getBoolean("rawstats", false)) {
            if (!MirrorService.dumpStats()) note("сырая статистика: показ не идёт")
        }

        // Перевод показа на другой телевизор. --es tv x.x.x.x — адрес; без
        // --ei tvport телевизор сначала опрашивается по адресу.
        b.getString("tv")?.let { adres ->
            val svyaz = CastLink.client
            if (svyaz == null) note("команда: подключиться к $adres — некуда, приложение не на главном экране")
            else if (b.containsKey("tvport")) {
                val port = intent.getIntExtra("tvport", 8099)
                svyaz.connectTo(TvEndpoint("вручную $adres", adres, port))
                note("команда: подключаюсь к телевизору $adres:$port, минуя поиск")
            } else Thread {
                // опрос по адресу блокирует — на фоновый поток, подключение — на главном
                val otvet = TvByAddress.ask(adres)
                if (otvet == null) note("команда: телевизор $adres не отозвался")
                else {
                    note("команда: телевизор $adres отозвался «${otvet.name}», порт ${otvet.port}")
                    Handler(Looper.getMainLooper()).post { svyaz.connectTo(otvet) }
                }
            }.start()
        }

        // Режим рычагов: --es mode auto — все рычаги отдаются автоматике;
        // --es mode mine — возвращается набор, который был до перехода в авто.
        var nuzhenEkran = true
        if (b.containsKey("mode")) {
            val rezhim = b.getString("mode")
            when (rezhim) {
                "auto" -> {
                    nuzhenEkran = false
                    QualityStore.rememberMine(context)
                    QualityStore.returnAllToAuto(context)
                    note("команда: все ползунки возвращены автоматике")
                }
                "mine" -> {
                    QualityStore.restoreMine(context)
                    QualityStore.Knob.entries.forEach { QualityStore.takeManual(context, it) }
                    note("команда: возвращён набор человека")
                }
            }
        }

        // Битрейт: сохраняется и, если показ идёт, применяется сразу
        if (b.containsKey("bitrate")) {
            val znach = intent.getIntExtra("bitrate", QualityStore.load(context).bitrateKbps)
            if (nuzhenEkran) QualityStore.takeManual(context, QualityStore.Knob.BITRATE)
            val s = QualityStore.load(context)
            QualityStore.save(
                context,
                QualitySettings(znach, s.renderLeadMs, s.audioTrimMs, s.autoSyncEnabled),
            )
            applyLive(context) { MirrorService.setBitrateLive(context, znach) }
            note("команда: битрейт ${znach / 1000} Мбит")
            OverlayPanel.showKnob(context, "Битрейт")
        }

        // Кадры в секунду
        if (b.containsKey("fps")) {
            val k = intent.getIntExtra("fps", QualityStore.loadFps(context))
            if (nuzhenEkran) QualityStore.takeManual(context, QualityStore.Knob.FPS)
            QualityStore.saveFps(context, k)
            applyLive(context) { MirrorService.setFpsLive(context, k) }
            note("команда: кадры $k в секунду")
            OverlayPanel.showKnob(context, "Кадры")
        }

        // Разрешение съёмки
        if (b.containsKey("capture")) {
            val k = intent.getIntExtra("capture", QualityStore.loadCaptureMax(context))
            if (nuzhenEkran) QualityStore.takeManual(context, QualityStore.Knob.CAPTURE)
            QualityStore.saveCaptureMax(context, k)
            applyLive(context) { MirrorService.setCaptureLive(context, k) }
            note("команда: съёмка $k точек")
            OverlayPanel.showKnob(context, "Съёмка")
        }

        // Растянуть на весь экран ТВ или показывать целиком.
        if (b.containsKey("rastyanut")) {
            val znach = intent.getBooleanExtra("rastyanut", false)
            QualityStore.saveRastyanut(context, znach)
            CastLink.pushTune(context)
            note("команда: показ на ТВ — ${if (znach) "растянуть на весь экран" else "целиком"}")
            OverlayPanel.showKnob(context, "Растянуть")
        }

        // Зеркало изображения: при идущем показе переворачивает служба,
        // иначе значение только сохраняется.
        if (b.containsKey("mirrored")) {
            val znach = intent.getBooleanExtra("mirrored", false)
            if (znach != QualityStore.loadMirrored(context)) {
                val vzhivu = applyLive(context) { MirrorService.flip(context) }
                if (vzhivu == null) QualityStore.saveMirrored(context, znach)
            }
            note("команда: зеркало ${if (znach) "включено" else "выключено"}")
            OverlayPanel.showKnob(context, "Зеркало")
        }

        // Сглаживание / подстройка звука / автосведение.
        if (b.containsKey("lead") || b.containsKey("trim") || b.containsKey("autosync")) {
            val s = QualityStore.load(context)
            QualityStore.save(
                context,
                QualitySettings(
                    s.bitrateKbps,
                    intent.getIntExtra("lead", s.renderLeadMs),
                    intent.getIntExtra("trim", s.audioTrimMs),
                    intent.getBooleanExtra("autosync", s.autoSyncEnabled),
                ),
            )
            QualityStore.takeManual(context, QualityStore.Knob.LEAD)
            // Подстройка звука применяется живьём, без перезапуска показа.
            if (b.containsKey("trim")) {
                MirrorService.setAudioTrimLive(context, intent.getIntExtra("trim", 0))
            }
            CastLink.pushTune(context)
            OverlayPanel.showKnob(context, if (b.containsKey("trim")) "Звук" else "Картинка позже")
        }

        // Запрос текущего состояния — видно в том же logcat.
        if (b.getBoolean("state", false)) writeState(context)

        // HLS-проба: --es hls start | stop. Разрешение на захват экрана
        // запрашивается только с главного экрана; без него проба не начинается.
        if (b.containsKey("hls")) {
            HlsProbaHook.onGranted = { ctx, kod, data -> HlsSluzhba.start(ctx, kod, data) }
            HlsProbaHook.stop = { HlsSluzhba.stop(context) }
            when (b.getString("hls")) {
                "stop" -> HlsProbaHook.stop?.invoke()
                else -> when {
                    HlsProba.isRunning() -> note("HLS-проба: уже идёт")
                    HlsProbaHook.requestPermission != null -> HlsProbaHook.requestPermission!!.invoke()
                    else -> note("HLS-проба: нет доступа — приложение не на главном экране")
                }
            }
        }
    }

    private fun applyLive(context: Context, action: () -> Unit): Unit? =
        if (MirrorService.active.value) action() else null

    private fun writeState(context: Context) {
        val s = QualityStore.load(context)
        note(
            "состояние: битрейт ${s.bitrateKbps / 1000} Мбит, " +
                "кадры ${QualityStore.loadFps(context)}, съёмка ${QualityStore.loadCaptureMax(context)}, " +
                "сглаживание ${s.renderLeadMs} мс, подстройка звука ${s.audioTrimMs} мс, " +
                "автосведение ${if (s.autoSyncEnabled) "вкл" else "выкл"}, " +
                "зеркало ${if (QualityStore.loadMirrored(context)) "вкл" else "выкл"}, " +
                "режим ${if (QualityStore.allAuto(context)) "АВТО" else "МОЁ"}, " +
                "показ ${if (MirrorService.active.value) "идёт" else "остановлен"}",
        )
    }

    companion object {
        const val ACTION = "com.melvivel.phone.SET_QUALITY"
    }
}
