package com.melvivel.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Point
import android.media.MediaCodecList
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.melvivel.shared.AutoTune
import com.melvivel.shared.DiagLog
import com.melvivel.shared.MirrorStop
import com.melvivel.shared.QuotaVerdict

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Foreground-служба трансляции экрана на ТВ. Показ ведёт [PhonePeer],
 * сигналинг — [SignalClient].
 */
class MirrorService : Service() {

    private var peer: PhonePeer? = null
    private var signal: SignalClient? = null
    private var reporter: Reporter? = null
    private val ui = Handler(Looper.getMainLooper())
    private var popytok = 0
    private var poslednyayaPopytka = 0L
    // Автотюнинг сейчас выключен: avto всегда null.
    private val avto: AvtoTuning? = null
    private var avtoDoklad = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Локальный замок Wi-Fi — сразу, как служба получает команду (в т.ч. PANEL/FLIP).
        WifiZamok.primenit(this)
        // Кнопки из уведомления обрабатываем до запуска показа.
        if (intent?.action == ACTION_PANEL) {
            val ok = OverlayPanel.show(this)
            note("шторка: кнопка «Настройки» — " + (if (ok) "полоска поднята" else "НЕ показалась (нет разрешения поверх окон?)"))
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_FLIP) {
            flip(this)
            // Re-posting under the same id replaces the notification so the flip button label
            // matches the new state.
            getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, buildNotification())
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_STOP) {
            // Сразу извещаем ТВ, что показ остановлен.
            runCatching { CastLink.post(MirrorStop) }
            teardown()
            stopSelf()
            return START_NOT_STICKY
        }
        // A service started with startForegroundService must promptly call startForeground. So the
        // notification goes up before the extras are checked.
        raiseNotification()
        live = this
        // Without projection data or a host nothing starts, and the notification raised above
        // stays in place.
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA) ?: return START_NOT_STICKY
        val host = intent.getStringExtra(EXTRA_HOST) ?: return START_NOT_STICKY
        // Запоминаем параметры — понадобятся для восстановления и перезапуска показа.
        lastPermission = data
        lastHost = host
        lastPort = intent.getIntExtra(EXTRA_PORT, 8100)
        begin(data, host)
        return START_NOT_STICKY
    }

    // Поколение сессии: все обратные вызовы СВЯЗИ проверяют, что их поколение — текущее.
    // Так старая и новая сессии не путаются.
    private var pokolenie = 0

    /** (Пере)собрать показ в один заход — и для первого запуска, и для «перезапуска картинки». */
    private fun begin(data: Intent, host: String) {
        // Each call starts a new session generation. Callbacks from the previous signalling
        // channel still hold the old number, so their answers, candidates and loss reports are
        // ignored.
        val moyoPokolenie = ++pokolenie
        peer?.stop()
        reporter?.stop(); reporter = null
        signal?.close()

        // Размер и частота кадров — из текущих настроек.
        val (w, h) = sizeFor(this)
        val fps = QualityStore.loadFps(this)

        val p = PhonePeer(this, ::note, ::svyazPropala) {
            svyazRvyotsya.value = false          // картинка пошла — связь в норме
            popytok = 0                          // и счётчик попыток — обнулить
        }.also { peer = it }
        p.init()

        // Поднимаем сигналинг и после подключения запускаем показ.
        val sv = kanal(p, host, moyoPokolenie).also { signal = it }
        sv.connect {
            p.start(data, w, h, fps) { t, d -> sv.send(t, d) }
        }
        active.value = true
        // The rest of the setup runs at once and does not wait for the signalling connect above.
        prodolzhitBegin(p, w to h, fps)
    }

    /**
     * Новая связь на живой съёмке. Возвращает false, если съёмка не идёт — тогда
     * вызывающий делает полный перезапуск.
     */
    private fun perestroit(host: String): Boolean {
        val p = peer ?: return false
        if (!p.syomkaIdyot) return false          // съёмки нет — переносить нечего
        val moyoPokolenie = ++pokolenie           // инвалидируем связь прежней сессии

        signal?.close()
        val (w, h) = sizeFor(this)
        val fps = QualityStore.loadFps(this)
        val sv = kanal(p, host, moyoPokolenie).also { signal = it }
        sv.connect {
            // Связь поднялась — переносим показ на неё в UI-потоке.
            ui.post {
                // Both checks are needed because the post runs later on the UI thread. A begin()
                // or another rebuild in between changes the generation or replaces the peer, and
                // the stale link must not be moved onto it.
                if (pokolenie == moyoPokolenie && peer === p) {
                    val ok = p.perestroitSvyaz(w, h, fps) { t, d -> sv.send(t, d) }
                    if (!ok) note("новая связь не вышла: съёмки нет")
                }
            }
        }
        return true
    }

    /** Канал сигналинга внутри поколения сессии: принимает answer и кандидатов. */
    private fun kanal(p: PhonePeer, host: String, moyoPokolenie: Int) =
        SignalClient(host, lastPort, onMessage = { type, data ->
            if (pokolenie == moyoPokolenie) when (type) {
                "answer" -> p.onAnswer(data)
                "candidate" -> p.onCandidate(data)
            }
        }, onTrouble = { beda ->
            note(beda)
            // Восстанавливаем только связь текущего поколения.
            if (pokolenie == moyoPokolenie) svyazPropala(true)
        })

    /** Остаток запуска: задержка звука, демо-лимит, полоска, автотюнинг и пульс. */
    private fun prodolzhitBegin(peer: PhonePeer, size: Pair<Int, Int>, fps: Int) {
        val s = QualityStore.load(this)
        peer.setAudioDelay(zaderzhkaZvuka(s.audioTrimMs, s.renderLeadMs))
        scheduleDemoLimit()
        if (OverlayPanel.allowed(this)) OverlayPanel.collapse(this)
        else note("полоска поверх кино: НЕТ разрешения «поверх других окон» — бегунков не будет")
        note("показ пошёл: ${size.first}x${size.second}, $fps кадров")
        if (QualityStore.loadAutoTune(this)) avto?.start(QualityStore.loadCaptureMax(this), fps)
        beat()
    }

    /** Пульс раз в 3 с: счётчики кадр/битрейт на ползунки + отчёт авто-режиму. */
    private fun beat() {
        // This drops every pending task on the main handler, not only an earlier pulse, so only
        // one pulse loop runs.
        ui.removeCallbacksAndMessages(null)
        ui.postDelayed(object : Runnable {
            override fun run() {
                // Numbers in the stats line use a decimal comma. For example, "сеть 29,7" becomes
                // 29.7.
                peer?.stats { line ->
                    Regex("""сеть ([0-9,]+)""").find(line)?.groupValues?.get(1)
                        ?.replace(",", ".")?.toDoubleOrNull()?.let { sentFps.value = it }

                    Regex("""поток ([0-9,]+)""").find(line)?.groupValues?.get(1)
                        ?.replace(",", ".")?.toDoubleOrNull()?.let { sentMbit.value = it }

                    // Авто-тюнинг: скармливаем метрики, в лог «качество» — раз в 30 с.
                    avto?.let { a ->
                    if (QualityStore.loadAutoTune(this@MirrorService)) {
                        val zhmyot = Regex("""качество жмёт: ([a-z]+)""").find(line)?.groupValues?.get(1) ?: ""
                        val manual = QualityStore.Knob.values().any { QualityStore.isManual(this@MirrorService, it) }
                        val mbit = Regex("""сеть ([0-9,]+)""").find(line)?.groupValues?.get(1)
                            ?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
                        val skorost = Regex("""поток ([0-9,]+)""").find(line)?.groupValues?.get(1)
                            ?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
                        a.otchet(zhmyot, mbit, skorost, manual)
                        // The tuning state goes to the log at most once every 30 s, while metrics
                        // are fed on every 3 s pulse.
                        if (System.currentTimeMillis() - avtoDoklad > 30_000) {
                            avtoDoklad = System.currentTimeMillis()
                            note(a.sostoyanie(manual))
                        }
                    }
                    }
                }
                ui.postDelayed(this, 3000)
            }
        }, 3000)
    }

    /** Демо-лимит: останавливает трансляцию по истечении оставшегося времени. */
    private fun scheduleDemoLimit() {
        if (!DemoQuotaStore.isDemo()) return
        val quota = DemoQuotaStore.quota()
        val (verdict, fresh) = quota.evaluate(DemoQuotaStore.load(this))
        // The updated quota state is saved before the verdict is checked, so it is stored even
        // when time has run out.
        DemoQuotaStore.save(this, fresh)
        if (verdict !is QuotaVerdict.Allowed) {
            note("демо-версия: время вышло")
            teardown(); stopSelf(); return
        }
        val left = verdict.remainingMs
        // Minutes are rounded up, so 60 000 ms shows as 1 min and 60 001 ms as 2 min.
        Toast.makeText(this, "Демо-версия: осталось ${(left + 59999) / 60000} мин трансляции", Toast.LENGTH_LONG).show()
        ui.postDelayed({
            note("демо-версия: время трансляции вышло")
            teardown(); stopSelf()
        }, left)
    }

    /** Запись в журнал диагностики и logcat. */
    private fun note(s: String) {
        DiagLog.add(s)
        Log.i("MelviVel2", s)
    }

    /** Связь порвалась — пробуем восстановить с нарастающей паузой. */
    private fun svyazPropala(beznadyozhno: Boolean) {
        // Показ остановлен — восстанавливать нечего.
        if (!active.value) return
        // Не безнадёжный разрыв — не чаще раза в 8 с.
        val sejchas = System.currentTimeMillis()
        // A loss report that is not hopeless is ignored if the last attempt was under 8 s ago. A
        // hopeless one only has to wait 3 s. For example, a report 5 s after an attempt counts
        // only when beznadyozhno is true.
        if (!beznadyozhno && sejchas - poslednyayaPopytka < 8000) return
        if (sejchas - poslednyayaPopytka < 3000) return   // и вообще не чаще раза в 3 с
        poslednyayaPopytka = sejchas
        // After the fifth attempt the service gives up and keeps the loss flag set. popytok goes
        // back to 0 only when the peer callback in begin() reports that the picture is flowing
        // again.
        if (++popytok > 5) {
            // Связь с ТВ восстановить не вышло — честно говорим об этом.
            svyazRvyotsya.value = true
            note("связь потеряна и не восстанавливается — остановите и начните показ заново")
            OverlayPanel.showKnob(this, "Связь потеряна")
            return
        }
        // Пауза растёт на 3 с с каждой попыткой.
        val cherez = popytok.toLong() * 3000
        svyazRvyotsya.value = true
        note("связь потеряна — восстанавливаю через ${cherez / 1000} с (попытка $popytok)")
        // Без сохранённых параметров показа восстанавливать нечем.
        val data = lastPermission ?: return
        val host = lastHost ?: return

        // Первые попытки — перезапуск связи на живом пире; дальше — новая связь
        // на живой съёмке или полный перезапуск.
        ui.postDelayed({
            // A show stopped during the delay is not restarted.
            if (!active.value) return@postDelayed   // остановку не перезапускаем
            // The delayed task reads the current live instance, since a stop or restart during the
            // delay may have changed what is running.
            val p = live?.peer
            val sv = live?.signal
            // Attempts 1 and 2 restart the link on the existing peer and signal channel. From
            // attempt 3, or when either is missing, a new link is tried on the running capture.
            if (popytok < 3 && p != null && sv != null) {
                p.perezapustitSvyaz { t, d -> sv.send(t, d) }
                // Через 15 с проверяем поток: слабый — предупреждаем.
                ui.postDelayed({
                    if (!active.value) return@postDelayed
                    val mbit = sentMbit.value
                    // 15 s after a link restart, a stream under 5 Mbit raises the lower-quality
                    // warning.
                    if (mbit < 5.0) {
                        OverlayPanel.showKnob(this, "Связь восстановлена, качество ниже")
                        note("после обрыва поток ${String.format("%.1f", mbit)} Мбит — " +
                            "для полного качества остановите и начните показ заново")
                    }
                }, 15_000)
            } else {
                note("переустановка не помогла — новая связь, съёмку и звук не трогаю")
                // Новая связь на живой съёмке; не вышло — полный перезапуск.
                val zhivoy = live
                // perestroit returns false when nothing is being captured, and then the whole show
                // is rebuilt with the saved permission and host.
                if (zhivoy == null || !zhivoy.perestroit(host)) zhivoy?.begin(data, host)
            }
        }, cherez)
    }

    /** Приложение смахнули из «недавних» — сообщить ТВ об остановке и закрыть связь. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        note("приложение закрыто — останавливаю показ и закрываю связь")
        runCatching { CastLink.post(MirrorStop) }
        runCatching { CastLink.client?.disconnect() }
        teardown()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    private fun teardown() {
        runCatching { OverlayPanel.hide(this) }
        ui.removeCallbacksAndMessages(null)
        reporter?.stop(); reporter = null
        // The loss flag is cleared so the screen does not report a broken link after a stop.
        svyazRvyotsya.value = false
        peer?.stop(); peer = null
        signal?.close(); signal = null
        active.value = false
        // Only this instance clears the shared reference, so an older instance being torn down
        // cannot unset a newer one.
        if (live === this) live = null
    }

    /** Уведомление «идёт показ» с кнопками «Зеркало», «Настройки» и «Остановить». */
    private fun raiseNotification() {
        val notif = buildNotification()
        // From API 30 the foreground type is passed explicitly. The microphone type is added only
        // when RECORD_AUDIO is granted, and a SecurityException falls back to media projection
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Микрофонный тип — только если разрешение RECORD_AUDIO уже выдано.
            val tipy = if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            try {
                startForeground(NOTIF_ID, notif, tipy)
                note("служба: съёмка экрана" +
                    (if (tipy and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0)
                        " + микрофон (звук после новой связи)" else " (нет права на звук)"))
            } catch (e: SecurityException) {
                note("служба: «микрофон» не дали (${e.message}) — только съёмка экрана")
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            }
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    /** Общий стройщик уведомления — [raiseNotification] и переключение зеркала его обновляют. */
    private fun buildNotification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Трансляция экрана", NotificationManager.IMPORTANCE_LOW)
        )
        // Each action has its own request code and action, so the three PendingIntents stay
        // distinct.
        val stop = PendingIntent.getService(
            this, 0,
            Intent(this, MirrorService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val flip = PendingIntent.getService(
            this, 1,
            Intent(this, MirrorService::class.java).setAction(ACTION_FLIP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val panel = PendingIntent.getService(
            this, 2,
            Intent(this, MirrorService::class.java).setAction(ACTION_PANEL),
            PendingIntent.FLAG_IMMUTABLE
        )
        val mirrored = QualityStore.loadMirrored(this)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("MelviVel")
            .setContentText(if (mirrored) "Трансляция на ТВ · зеркально" else "Идёт трансляция экрана на ТВ")
            .setOngoing(true)
            .addAction(0, if (mirrored) "Обычно" else "Зеркало", flip)
            .addAction(0, "Настройки", panel)
            .addAction(0, "Остановить", stop)
            .build()
    }

    override fun onDestroy() {
        teardown()
        // The Wi-Fi lock is applied on every command, but it is released only here.
        WifiZamok.otpustit()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "melvivel2"

        // Состояние показа и счётчики исходящего потока для экрана и ползунков.
        val active = MutableStateFlow(false)
        val sentFps = MutableStateFlow(0.0)
        val sentMbit = MutableStateFlow(0.0)
        val svyazRvyotsya = MutableStateFlow(false)
        val encoderRestartedAt = MutableStateFlow(0L)

        /**
         * This is read and written from companion functions and service callbacks, so each read
         * sees the latest instance.
         */
        @Volatile private var live: MirrorService? = null

        // Старые энкодеры MediaTek: есть OMX-энкодер AVC, но нет c2 — тогда размер кадра кратен 32.
        private val staryMtk: Boolean by lazy {
            try {
                val avc = MediaCodecList(MediaCodecList.ALL_CODECS)
                    .codecInfos.filter { it.isEncoder }.map { it.name.lowercase() }
                val omxMtk = avc.any { it.startsWith("omx.mtk.video.encoder.avc") }
                val c2Mtk = avc.any { it.startsWith("c2.mtk.avc.encoder") }
                omxMtk && !c2Mtk
            } catch (_: Throwable) { false }
        }

        /** Запомнено для восстановления и «перезапуска картинки». */
        private var lastPermission: Intent? = null
        private var lastHost: String? = null
        private var lastPort = 8100
        private const val EXTRA_DATA = "data"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val NOTIF_ID = 1
        private const val ACTION_STOP = "com.melvivel.phone.STOP"
        private const val ACTION_FLIP = "com.melvivel.phone.FLIP"
        private const val ACTION_PANEL = "com.melvivel.phone.PANEL"

        /** База и нижний предел задержки звука, мс. */
        const val BAZA_ZVUKA_MS = 120
        const val MIN_ZVUK_MS = 40

        /**
         * Запустить показ на ТВ [host] с разрешением на съёмку [data]; сигналинг — на [port],
         * объявленный телевизором. Размер съёмки служба берёт из настроек ([sizeFor]) при каждой сборке показа.
         */
        fun start(
            context: Context, resultCode: Int, data: Intent, host: String, port: Int,
            width: Int, height: Int, withAudio: Boolean
        ) {
            context.startForegroundService(
                Intent(context, MirrorService::class.java)
                    .putExtra(EXTRA_DATA, data).putExtra(EXTRA_HOST, host).putExtra(EXTRA_PORT, port)
            )
        }

        /** Поднять служебную полоску настроек поверх окон. */
        fun showPanel(context: Context) {
            context.startService(Intent(context, MirrorService::class.java).setAction(ACTION_PANEL))
        }

        /** Полностью остановить показ и закрыть службу. */
        fun stop(context: Context) {
            context.startService(Intent(context, MirrorService::class.java).setAction(ACTION_STOP))
        }

        /** Поменять битрейт живьём — без переустановки связи. */
        fun setBitrateLive(context: Context, kbps: Int) {
            live?.peer?.setBitrateLive(kbps)
        }

        /** Включить или выключить автоматику живого пира. */
        fun setAvtomatikaLive(context: Context, on: Boolean) {
            live?.peer?.avtomatika = on
        }

        /** Реальный потолок съёмки: не больше [max], экрана и того, что тянет энкодер. */
        fun realnayaSyomka(context: Context, max: Int): Int = runCatching {
            val dm = context.resources.displayMetrics
            val dlinnaya = maxOf(dm.widthPixels, dm.heightPixels)
            val korotkaya = minOf(dm.widthPixels, dm.heightPixels)
            val wide = runCatching {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val b = wm.currentWindowMetrics.bounds
                    maxOf(b.width(), b.height())
                } else dlinnaya
            }.getOrDefault(dlinnaya)
            // The result is the smallest of max, the window's long side and the encoder ceiling.
            // Any failure returns max unchanged.
            AutoTune.align16(minOf(max, minOf(wide, potolokSzhatiya(context, wide, korotkaya))))
        }.getOrDefault(max)

        /** Ручной бегунок кадр/с в живом потоке: меняет съёмку, не рвя связь с ТВ. */
        fun setFpsLive(context: Context, fps: Int) {
            val (sw, sh) = sizeFor(context)
            live?.peer?.setCaptureLive(sw, sh, fps)
        }

        /**
         * Ручной бегунок разрешения: при сохранённых параметрах показа — новая связь
         * на живой съёмке (не вышло — полный перезапуск), иначе смена съёмки на живом пире.
         */
        fun setCaptureLive(context: Context, capture: Int) {
            val d = lastPermission
            val h = lastHost
            // With saved show parameters, a resolution change goes through a new link rather than
            // a capture change on the running peer.
            if (d != null && h != null) {
                note("съёмка $capture точек — новая связь, чтобы не сажать телевизор")
                val l = live
                if (l == null || !l.perestroit(h)) live?.begin(d, h)
                return
            }
            val (sw, sh) = sizeFor(context)
            live?.peer?.setCaptureLive(sw, sh, QualityStore.loadFps(context))
        }

        /** Задержка звука: база плюс подстройка, в пределах 40–400 мс. */
        fun zaderzhkaZvuka(trimMs: Int, leadMs: Int) =
            (BAZA_ZVUKA_MS + trimMs).coerceIn(MIN_ZVUK_MS, 400)

        /** Бегунок подстройки звука: применить к живому показу и записать в журнал. */
        fun setAudioTrimLive(context: Context, trimMs: Int) {
            val renderLeadMs = QualityStore.load(context).renderLeadMs
            val z = zaderzhkaZvuka(trimMs, renderLeadMs)
            live?.peer?.setAudioDelay(z)
            note("подстройка звука: $trimMs мс, картинка позже $renderLeadMs мс → задержка звука $z мс")
        }

        /** Переключить зеркальность и сообщить ТВ. */
        fun flip(context: Context) {
            val mirrored = !QualityStore.loadMirrored(context)
            QualityStore.saveMirrored(context, mirrored)
            live?.signal?.send("mirror", if (mirrored) "1" else "0")
        }

        /** Перезапустить показ с сохранёнными параметрами. */
        fun restartPicture(context: Context) {
            val d = lastPermission ?: return
            val h = lastHost ?: return
            live?.begin(d, h)
        }

        /** Дамп статистики пира в журнал. */
        fun dumpStats(): Boolean =
            live?.peer?.let { p -> p.dumpStats(); true } ?: false

        /** Наибольшая длинная сторона из шагов AutoTune, которую аппаратный AVC-энкодер тянет при 30 кадр/с. */
        private fun potolokSzhatiya(context: Context, wide: Int, tall: Int): Int {
            // With VP8 the AVC probe is skipped and the ceiling is 1920.
            if (QualityStore.loadCodec(context).equals("VP8", ignoreCase = true)) return 1920
            return runCatching {
                val caps = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .filter { it.isEncoder && it.supportedTypes.map { t -> t.lowercase(Locale.ROOT) }.contains("video/avc") }
                    .filter {
                        val n = it.name.lowercase(Locale.ROOT)
                        // Software encoders are left out, so the ceiling reflects the hardware AVC
                        // encoders.
                        !n.startsWith("omx.google") && !n.startsWith("c2.android")
                    }
                    .mapNotNull { it.getCapabilitiesForType("video/avc").videoCapabilities }
                (AutoTune.STEPS + wide).filter { it <= wide }.distinct().sortedDescending()
                    .firstOrNull { w ->
                        val h = AutoTune.align16(tall * w / wide)
                        caps.any { c ->
                            runCatching { c.areSizeAndRateSupported(AutoTune.align16(w), h, 30.0) }.getOrDefault(false)
                        }
                    } ?: 1920
            }.getOrDefault(1920)
        }

        /** Размер съёмки: экран, ужатый до потолка съёмки и энкодера, с выравниванием. */
        private fun sizeFor(context: Context): Pair<Int, Int> {
            val (w, h) = runCatching {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val b = wm.currentWindowMetrics.bounds
                    b.width() to b.height()
                } else {
                    val p = Point()
                    @Suppress("DEPRECATION")
                    wm.defaultDisplay.getRealSize(p)
                    p.x to p.y
                }
            }.getOrElse {
                val dm = context.resources.displayMetrics
                dm.widthPixels to dm.heightPixels
            }
            val dlinnaya = maxOf(w, h)
            val korotkaya = minOf(w, h)
            val potolok = minOf(QualityStore.loadCaptureMax(context), potolokSzhatiya(context, dlinnaya, korotkaya))
            // This is the scale factor for both sides. For example, a 2400x1080 screen with a 1920
            // ceiling gives k = 0.8, so 1920x864 before alignment.
            val k = if (dlinnaya > potolok) potolok.toDouble() / dlinnaya else 1.0
            if (staryMtk) {
                // Floors to a multiple of 32, e.g. 1080 becomes 1056.
                val po32 = { i: Int -> i / 32 * 32 }
                return po32((dlinnaya * k).toInt()) to po32((korotkaya * k).toInt())
            }
            return AutoTune.align16((dlinnaya * k).toInt()) to AutoTune.align16((korotkaya * k).toInt())
        }

        fun lastSendMs(): Long = 0L

        fun lowerFps(context: Context) {
        }

        fun lowerQuality(context: Context) {
        }
    }
}
