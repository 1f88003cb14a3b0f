/*
 * Runs the phone side of the app. onCreate builds the TV discovery, the cast client, the media
 * repository and the cast controller, and turns their flows into state that the Compose UI reads.
 * The UI switches among home, connect, library, help and camera screens, or shows a remote while
 * something is cast. Starting a mirror goes through requestMirror, the Dostup gate, the microphone
 * request, a one-time overlay request, the system capture dialog and then startMirror, which asks
 * the TV for a port and starts MirrorService. TV statistics feed five-minute quality windows that
 * are written to the log. The settings screen saves to QualityStore and applies changes to a
 * running mirror at once.
 */
package com.melvivel.phone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import com.melvivel.phone.ui.ConnectScreen
import com.melvivel.phone.ui.HomeScreen
import com.melvivel.phone.ui.InstruktsiyaScreen
import com.melvivel.phone.ui.KastTheme
import com.melvivel.phone.ui.LibraryScreen
import com.melvivel.phone.ui.QualityScreen
import com.melvivel.phone.ui.RemoteScreen
import com.melvivel.shared.AutoSyncReport
import com.melvivel.shared.AutoTune
import com.melvivel.shared.DiagLog
import com.melvivel.shared.Hello
import com.melvivel.shared.MediaKind
import com.melvivel.shared.MirrorReady
import com.melvivel.shared.MirrorStart
import com.melvivel.shared.QualityScore
import com.melvivel.shared.QuotaVerdict
import com.melvivel.shared.Rezhim
import com.melvivel.shared.Status
import com.melvivel.shared.TvStats
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val AUTO_TUNE_READY = false

private const val MEASURE_AFTER_MS = 12_000L
private const val MAX_WATCHDOG_STEPS = 4

/**
 * Главный экран телефона: галерея, поиск телевизора и запуск показа.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before any flow is collected; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var discovery: TvDiscovery
    internal lateinit var client: CastClient
    internal lateinit var repo: MediaRepository
    internal lateinit var castController: CastController

    /**
     * Gallery lists per media kind. The map starts empty and is rebuilt whole on every
     * connection-state emission, and a kind whose load fails gets an empty list.
     */
    internal val itemsFlow = MutableStateFlow<Map<MediaKind, List<GalleryItem>>>(emptyMap())
    /**
     * Latest playback status, null until one is set; the remote passes it to togglePlay.
     */
    internal val statusFlow = MutableStateFlow<Status?>(null)
    // Отчёт автосинхронизации с телевизора.
    internal val autoSyncFlow = MutableStateFlow<AutoSyncReport?>(null)
    /**
     * Capture ceiling picked in applyTvCapabilities; it stays 0 until then and is shown in
     * settings as the real limit.
     */
    internal val pairLimitFlow = MutableStateFlow(0)
    /**
     * Starts as true and is refreshed from OverlayPanel.allowed in onResume and whenever the main
     * content composes.
     */
    internal val overlayRazreshenFlow = MutableStateFlow(true)
    /**
     * The grant result is not read here; the gallery is reloaded by connection-state changes.
     */
    private val requestMediaPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    /**
     * True shows the warning dialog, whose confirm button goes on to requestMirror.
     */
    internal val showDrmWarning = MutableStateFlow(false)
    /**
     * Null hides the demo-limit dialog; a value is the remaining wait in ms, shown as whole
     * minutes, so 150 000 ms shows 2.
     */
    internal val showDemoBlocked = MutableStateFlow<Long?>(null)

    /**
     * Only a granted result that carries data starts the mirror; a cancelled capture dialog does
     * nothing.
     */
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = res.data
        if (res.resultCode == RESULT_OK && data != null) startMirror(res.resultCode, data)
    }

    /**
     * The grant goes to HlsProbaHook.onGranted; if no hook is set, the grant is dropped without a
     * message.
     */
    private val hlsProjectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = res.data
        if (res.resultCode == RESULT_OK && data != null) {
            HlsProbaHook.onGranted?.invoke(this, res.resultCode, data)
        } else note("HLS-проба: съёмку экрана не разрешили (код ${res.resultCode})")
    }

    /**
     * A cancelled picker gives null and nothing happens; the display name is resolved before both
     * the toast and the send.
     */
    internal val sendFileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@registerForActivityResult
        lifecycleScope.launch {
            val imya = displayNameOf(uri)
            Toast.makeText(this@MainActivity, "Шлю \u00ab$imya\u00bb\u2026", Toast.LENGTH_SHORT).show()
            castController.sendFile(uri, imya)
        }
    }

    /**
     * Writes the TV package to the document the user created; a cancelled save gives null and is
     * skipped.
     */
    private val sohranitDlyaTvLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.android.package-archive")
    ) { uri -> if (uri != null) VersiyaDlyaTv.zapisat(this, uri) }

    // После ответа на запрос микрофона — к «поверх других окон» и показу.
    private val audioLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { sprositOverlayIliPokaz() }

    /**
     * Set when the user is sent to the overlay settings. The next onResume clears it and goes on
     * to the capture dialog whether or not permission was given.
     */
    private var zhduOverlay = false

    /**
     * Stops a running mirror first, then disconnects the client whether or not a mirror was
     * running, and tells the user how to start again.
     */
    internal fun televizorUshel() {
        note("телевизор отключился — останавливаю показ и рву связь")
        if (MirrorService.active.value) MirrorService.stop(this)
        client.disconnect()
        Toast.makeText(
            this,
            "Телевизор отключился. Чтобы показать снова — выберите его и начните показ.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Вернулись в приложение — проверяем, дали ли разрешение «поверх других окон», и,
     * если ждали его, показываем системный диалог съёмки экрана.
     */
    override fun onResume() {
        super.onResume()
        // Read on every resume, because the user can change the overlay permission in system
        // settings while away.
        val razreshen = OverlayPanel.allowed(this)
        overlayRazreshenFlow.value = razreshen
        // Разрешение есть и показ идёт — сразу повесить кнопку.
        if (razreshen && MirrorService.active.value) OverlayPanel.postavitKnopku(this)
        // The flag is cleared before launchProjection, because returning from the capture dialog
        // resumes this activity again and must not open a second dialog.
        if (zhduOverlay) {
            zhduOverlay = false
            note("старт показа: «поверх других окон» ${if (razreshen) "дали" else "не дали — показ всё равно"}")
            launchProjection()
        }
    }

    /**
     * The callback opens the save dialog with a suggested apk file name.
     */
    internal fun versiyaDlyaTv() = VersiyaDlyaTv.pokazat(this) {
        sohranitDlyaTvLauncher.launch("MelviVel-dlya-TV.apk")
    }

    /**
     * Looks up OpenableColumns.DISPLAY_NAME. A missing column, an empty cursor or any exception
     * falls back to the uri's last path segment and then to "файл". Example: a content uri with no
     * name column gives index -1, so the query yields null and lastPathSegment is used.
     */
    internal fun displayNameOf(uri: Uri): String {
        return runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (i >= 0 && c.moveToFirst()) c.getString(i) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "файл"
    }

    // «Поверх других окон» нужно для кнопки бегунков во время показа; спрашиваем о нём
    // один раз, потом запускаем показ.
    private fun sprositOverlayIliPokaz() {
        // Because of the persisted flag, the overlay question is asked only once; after that, or
        // when permission is already given, the capture dialog opens directly.
        if (OverlayPanel.allowed(this) || QualityStore.loadOverlaySprashivali(this)) {
            launchProjection()
            return
        }
        // Saved before leaving for settings, so the question is not repeated even if the user
        // never comes back through onResume.
        QualityStore.saveOverlaySprashivali(this, true)
        zhduOverlay = true
        note("старт показа: прошу «поверх других окон» — для кнопки бегунков")
        Toast.makeText(this, "Разрешите «Поверх других окон» — тогда настройки " +
            "будут под рукой прямо во время показа", Toast.LENGTH_LONG).show()
        // If the settings screen cannot be opened, the wait flag is undone and capture starts at
        // once.
        runCatching { startActivity(OverlayPanel.permissionIntent(this)) }
            .onFailure { zhduOverlay = false; launchProjection() }
    }

    /**
     * Failures are caught into the Result, which callers ignore, so a window that cannot hide its
     * bars simply keeps them.
     */
    private fun skrytPaneli(): Result<Unit> = runCatching {
        // Разрешаем рисовать в области выреза под камеру — экран на полную ширину.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val atribut = window.attributes
            atribut.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            window.attributes = atribut
        }
        // Content now draws under the bars; the safeDrawing padding in OnCreateContent keeps the
        // UI clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val kontroller = WindowCompat.getInsetsController(window, window.decorView)
        kontroller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars for a while, and onWindowFocusChanged hides them again when focus
        // returns.
        kontroller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // Фокус вернулся — снова прячем системные панели.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) skrytPaneli()
    }

    // Сначала проверка доступа, потом запуск показа.
    internal fun requestMirror() = Dostup.pustit(this) { requestMirrorBezVorot() }

    /**
     * On API 29 and later, audio is captured too, so RECORD_AUDIO is requested first.
     * audioLauncher's callback moves on to the overlay step whatever the answer.
     */
    private fun requestMirrorBezVorot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            audioLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        sprositOverlayIliPokaz()
    }

    private fun launchProjection() {
        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // On API 34 and later, the default-display config makes the system dialog offer
        // whole-screen capture only.
        val intent = if (Build.VERSION.SDK_INT >= 34) {
            mgr.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            mgr.createScreenCaptureIntent()
        }
        projectionLauncher.launch(intent)
    }

    // ТВ поздоровался: выбираем потолок захвата по экранам телефона и ТВ и передаём
    // сведения о ТВ в [Rezhimy].
    internal fun applyTvCapabilities(hello: Hello) {
        // Uses the phone's longer side, so orientation does not matter; the chosen ceiling goes to
        // both the settings state and CastLink.
        val dm = resources.displayMetrics
        val ekran = maxOf(dm.widthPixels, dm.heightPixels)
        val potolok = AutoTune.pickCapture(ekran, hello.screenLongSide)
        pairLimitFlow.value = potolok
        CastLink.tvCaptureLong = potolok
        Rezhimy.tvPozdorovalsya(this, hello.screenLongSide, hello.chastoty)
    }

    // Нижняя граница битрейта — половина ожидаемого, но не меньше 4 Мбит/с.
    private fun floorKbps(): Int =
        (QualityScore.expectedKbps(QualityStore.loadCaptureMax(this),
            QualityStore.loadFps(this)) / 2).coerceAtLeast(4_000)

    // Оценка показа: пять минут копим статистику ТВ, затем пишем итог в журнал и
    // начинаем заново.
    private var scoreDroppedStart = -1L
    /**
     * 0 means no score window is open; the first stats report opens one.
     */
    private var scoreStartedAt = 0L
    private var scoreFreezes200 = 0
    private var scoreFreezes500 = 0
    private var scoreLatencySum = 0L
    private var scoreJitterSum = 0L
    private var scoreShown = 0.0
    private var scoreWindows = 0
    private var scoreAudioGaps = 0
    private var scoreReconnects = 0
    private val LAG_RESET_COOLDOWN_MS = 30_000L

    /**
     * Each report adds its counts and treats shownFps as five seconds of frames, so a 30 fps
     * report adds 150 shown frames. Nothing is logged until 300 s have passed since the window
     * opened. Then a QualityScore is computed and logged, and every accumulator is reset.
     */
    private fun collectScore(stats: TvStats) {
        val now = System.currentTimeMillis()
        // The first report also sets the drop baseline, because droppedTotal is cumulative.
        if (scoreStartedAt == 0L) { scoreStartedAt = now; scoreDroppedStart = stats.droppedTotal }
        scoreAudioGaps += stats.audioGaps
        // Assigned, not added: the client's reconnect counter minus its value when the window
        // opened.
        scoreReconnects = client.reconnects - reconnectsAtWindowStart
        scoreFreezes200 += stats.freezes200
        scoreFreezes500 += stats.freezes500
        scoreLatencySum += stats.latencyMs
        scoreJitterSum += stats.jitterMs
        scoreShown += stats.shownFps * 5
        scoreWindows++
        val zamer = ((now - scoreStartedAt) / 1000).toInt()
        if (zamer < 300) return

        // Example: a baseline of 120, a current total of 165 and 9 000 frames shown give 45 × 100
        // / 9 000 = 0.5 % lost.
        val upali = (stats.droppedTotal - scoreDroppedStart).toDouble()
        // Доля потерянных кадров в процентах от показанных.
        val poteri = if (scoreShown > 0) upali * 100.0 / scoreShown else 0.0
        val max = QualityStore.loadCaptureMax(this)
        val fps = QualityStore.loadFps(this)
        // Latency and jitter are means per report; coerceAtLeast(1) keeps the divisor non-zero.
        val itog = QualityScore.of(scoreFreezes200, scoreFreezes500,
            (scoreLatencySum / scoreWindows.coerceAtLeast(1)).toInt(), poteri,
            (scoreJitterSum / scoreWindows.coerceAtLeast(1)).toInt(), zamer,
            QualityStore.load(this).bitrateKbps, QualityScore.expectedKbps(max, fps),
            scoreReconnects, scoreAudioGaps)
        // Minutes and Mbit come from integer division, so 330 s shows 5 min and 7 500 kbps shows
        // 7.
        val nachalo = ("ОЦЕНКА %.1f из 5 за %d мин (%s): битрейт %d Мбит из нужных %d, " +
            "заморозок >200 мс — %d, >500 мс — %d, ").format(
            itog.value, zamer / 60, itog.why, QualityStore.load(this).bitrateKbps / 1000,
            QualityScore.expectedKbps(max, fps) / 1000, scoreFreezes200, scoreFreezes500)
        note(nachalo +
            "задержка сверх лучшей ${scoreLatencySum / scoreWindows.coerceAtLeast(1)} мс, " +
            "разброс ${scoreJitterSum / scoreWindows.coerceAtLeast(1)} мс, " +
            "потеряно %.2f%% кадров".format(poteri))

        // The next window starts at this report: scoreStartedAt becomes now rather than 0, and the
        // drop baseline becomes the current total.
        scoreFreezes200 = 0; scoreFreezes500 = 0; scoreLatencySum = 0; scoreJitterSum = 0
        scoreWindows = 0; scoreShown = 0.0; scoreDroppedStart = stats.droppedTotal; scoreStartedAt = now
        scoreAudioGaps = 0; scoreReconnects = 0
        reconnectsAtWindowStart = client.reconnects
    }

    /**
     * Feeds the score, then records the cumulative drop count, which startMirror resets to 0.
     */
    internal fun onTvStats(stats: TvStats) {
        collectScore(stats)
        lastDroppedTotal = stats.droppedTotal
    }

    // Наибольшая частота экрана телефона, не меньше 24 Гц; при ошибке — 60.
    internal fun screenRefreshHz(): Int = runCatching {
        // On API 30 and later the activity's display is used; a null display leaves only the 60 Hz
        // default below.
        val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display
        else @Suppress("DEPRECATION") windowManager.defaultDisplay
        val naibolshaya = d?.supportedModes?.maxOfOrNull { it.refreshRate } ?: 0f
        // Takes the larger of the best supported mode and the current rate, truncates it and
        // raises it to at least 24. Example: modes at 60 and 120 Hz give 120, and a single 59.94
        // Hz mode gives 59.
        maxOf(naibolshaya, d?.refreshRate ?: 60f).toInt().coerceAtLeast(24)
    }.getOrDefault(60)

    // Состояние подстройки показа; сбрасывается при каждом старте.
    private var tuneSteps = 0
    private var tuneDone = false
    private var mirrorStartedAt = 0L
    private var lastDroppedTotal = 0L
    private var badWindows = 0
    private var cleanWindows = 0
    private var watchdogSteps = 0
    /**
     * Client reconnect count at the moment the current score window opened.
     */
    private var reconnectsAtWindowStart = 0

    /**
     * Подписывается на входящие сообщения, при подписке отправляет телевизору MirrorStart
     * с сохранёнными настройками и ждёт первого MirrorReady (срок даёт вызывающий).
     */
    private suspend fun CastClient.requestMirror(width: Int, height: Int): MirrorReady =
        incoming.onSubscription {
            // Sending inside onSubscription puts MirrorStart out only once this collector is
            // subscribed, so a quick MirrorReady reply cannot slip past before first() is
            // listening.
            val quality = QualityStore.load(this@MainActivity)
            Log.i("MelviVel", "-> MirrorStart ${width}x$height, ${quality.bitrateKbps / 1000} Мбит, " +
                "сглаживание ${quality.renderLeadMs} мс, подстройка ${quality.audioTrimMs} мс, " +
                "автосведение ${if (quality.autoSyncEnabled) "вкл" else "выкл"}")
            // Settings are read at send time, so values saved a moment earlier are included.
            send(
                MirrorStart(
                    width,
                    height,
                    true,
                    DemoQuotaStore.isDemo(),
                    quality.renderLeadMs,
                    quality.audioTrimMs,
                    quality.autoSyncEnabled,
                    QualityStore.loadMirrored(this@MainActivity),
                    Rezhimy.vybran.value == Rezhim.KINO,
                ),
            )
        }.filterIsInstance<MirrorReady>().first()

    // Старт показа: просим ТВ подготовить приём кадра w×h, ждём ответа до 5 секунд
    // и запускаем службу зеркала.
    private fun startMirror(resultCode: Int, data: Intent) {
        // The tuning state is reset before the endpoint check, so it is reset even when no TV is
        // connected and the start is abandoned.
        mirrorStartedAt = System.currentTimeMillis()
        tuneDone = false
        tuneSteps = 0
        lastDroppedTotal = 0L
        badWindows = 0
        watchdogSteps = 0
        cleanWindows = 0
        // Without a connected TV, the capture grant is discarded without a message.
        val tv = client.currentEndpoint ?: return
        DiagLog.add(Shapka.telefon(this))
        // Computed once, so the TV and MirrorService get the same width and height.
        val (w, h) = mirrorSize()
        lifecycleScope.launch {
            // If no MirrorReady arrives within 5 s, the grant is dropped and the user must start
            // again.
            val ready: MirrorReady? = withTimeoutOrNull(5_000L) { client.requestMirror(w, h) }
            if (ready == null) {
                Toast.makeText(this@MainActivity, "ТВ не ответил, попробуйте ещё раз", Toast.LENGTH_LONG).show()
                return@launch
            }
            // The service streams to the TV's host at the port the TV returned in MirrorReady.
            MirrorService.start(this@MainActivity, resultCode, data, tv.host, ready.port, w, h, true)
        }
    }

    // Каждый запуск сдвигает прошлый лог в phone-prev.log.
    private fun attachPhoneLog() {
        // Any failure is swallowed, so the app may run without a log file.
        runCatching {
            val cur = java.io.File(filesDir, "phone.log")
            val prev = java.io.File(filesDir, "phone-prev.log")
            // The older previous log is deleted first so renameTo does not depend on overwriting;
            // only one earlier run is kept.
            if (cur.exists()) { prev.delete(); cur.renameTo(prev) }
            DiagLog.attachFile(cur)
            note("приложение запущено, версия ODIN-74.1")
        }
    }

    // Пульт прислал «поставь этот файл»: ищем его в галерее по имени, а не нашёлся —
    // играем по пути как пришёл.
    internal suspend fun igratFaylKomandoy(put: String) {
        // Example: a path ending in /Movies/a.mp4 gives the title a.mp4, which is matched against
        // gallery titles.
        val imya = put.substringAfterLast('/')
        // A fresh repository is built for the lookup; if loading fails, the list is empty and the
        // path fallback is used.
        val item = runCatching { MediaRepository(applicationContext).load(MediaKind.VIDEO) }
            .getOrDefault(emptyList())
            .firstOrNull { it.title == imya }
            ?: GalleryItem(put.hashCode().toLong() and 0x7FFF_FFFFL, Uri.fromFile(File(put)),
                imya, MediaKind.VIDEO, 0)
        DiagLog.add("команда: играть файл «$imya» через медиасервер " +
            "(${if (item.uri.scheme == "content") "из галереи" else "по пути"})")
        // The item is cast as a one-item playlist.
        castController.cast(item, listOf(item))
    }

    // Размер кадра: экран телефона, уменьшенный до потолка захвата и выровненный на 16.
    private fun mirrorSize(): Pair<Int, Int> {
        // Scales the frame so its longer side does not exceed the capture ceiling, and never
        // upscales, because the factor is capped at 1. Example: a 2560×1440 screen with a 1280
        // ceiling gives factor 0.5, so 1280×720 goes into align16.
        val screen = razmerEkrana()
        val sw = screen.first
        val sh = screen.second
        val faktor = (QualityStore.loadCaptureMax(this).toFloat() /
            maxOf(sw, sh).coerceAtLeast(1)).coerceAtMost(1f)
        val w = AutoTune.align16((sw * faktor).toInt())
        val h = AutoTune.align16((sh * faktor).toInt())
        val dm = resources.displayMetrics
        note("кадр $w×$h по экрану $sw×$sh" +
            " (окно приложения ${dm.widthPixels}×${dm.heightPixels})")
        return w to h
    }

    // Полный размер экрана телефона, как его видит система.
    private fun razmerEkrana(): Pair<Int, Int> = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Uses the bounds of the current window metrics; the fallback display metrics describe
            // the app window and can be smaller.
            val bounds = windowManager.currentWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            val p = Point()
            @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealSize(p)
            p.x to p.y
        }
    }.getOrElse {
        // Не удалось — берём метрики окна приложения.
        val dm = resources.displayMetrics
        dm.widthPixels to dm.heightPixels
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent carrying a "tv" extra also starts autostart in an activity that is already
        // running.
        obrabotatAvtostart(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sosedki.zakryt(this)
        skrytPaneli()
        attachPhoneLog()
        // When factory presets are applied, the returned text goes to the diagnostic log; null
        // means there is nothing to log.
        QualityStore.primenitZavodskieSborki(this)?.let { DiagLog.add(it) }
        Rezhimy.init(this)
        discovery = TvDiscovery(applicationContext)
        // Постоянный id телефона: создаётся один раз и хранится в настройках.
        val prefs = getSharedPreferences("telefon", MODE_PRIVATE)
        // The first launch generates and stores a UUID, and later launches reuse it.
        val id = prefs.getString("id", null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString("id", it).apply() }
        // The client runs in lifecycleScope, so its coroutines end with this activity.
        client = CastClient(lifecycleScope, id)
        // Passed as a lambda, so Dostup always reads the host of the current endpoint rather than
        // one captured now.
        Dostup.tekushchiyTv = { client.currentEndpoint?.host }
        lifecycleScope.launch { client.propal.collect(TelevizorUshelCollector(this@MainActivity)) }
        // ТВ занят другим телефоном.
        lifecycleScope.launch { client.zanyat.collect(ZanyatToastCollector(this@MainActivity)) }
        lifecycleScope.launch { client.connection.collect(ConnectionStateCollector(this@MainActivity)) }
        // CastLink keeps the client for code outside this activity.
        CastLink.client = client
        // Handled only after the client exists, since autostart connects through it.
        obrabotatAvtostart(intent)
        Dostup.proveritSeichas?.invoke()
        // Несколько раз после запуска проверяем блокировку доступа; если она есть —
        // открываем оплату.
        val handlerBloka = Handler(mainLooper)
        // Checks the block up to 13 times, 800 ms apart, about 10.4 s in all. It stops early when
        // the activity is finishing or once a block is found, and it opens payment only that once.
        handlerBloka.postDelayed(object : Runnable {
            var popytka = 0

            override fun run() {
                if (isFinishing || isDestroyed) return
                if (Dostup.blok()) {
                    Dostup.otkrytOplatu?.invoke(this@MainActivity)
                    return
                }
                if (popytka++ < 12) handlerBloka.postDelayed(this, 800L)
            }
        }, 800L)
        // The HLS probe requests capture with the plain system intent, without the default-display
        // config used for mirroring.
        HlsProbaHook.requestPermission = {
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            hlsProjectionLauncher.launch(mgr.createScreenCaptureIntent())
        }
        repo = MediaRepository(applicationContext)
        castController = CastController(applicationContext, lifecycleScope, client)
        // Commands to play a file run in this activity's scope.
        CastLink.igratFayl = { put ->
            lifecycleScope.launch { igratFaylKomandoy(put) }
        }
        // Stopped again in onDestroy.
        discovery.start()
        lifecycleScope.launch {
            // connection is a StateFlow, so collection starts with its current value; the gallery
            // loads at startup as well as on each later state.
            client.connection.collect {
                itemsFlow.value = MediaKind.values().associateWith { kind ->
                    runCatching { repo.load(kind) }.getOrDefault(emptyList())
                }
            }
        }
        lifecycleScope.launch { client.incoming.collect(OnCreateMessageCollector(this@MainActivity)) }
        // Requests media read permissions by API level; on 33 and later, notification permission
        // is asked in the same request.
        requestMediaPermissions.launch(
            if (Build.VERSION.SDK_INT >= 33)
                arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        )

        // Превью видео в галерее — кадры через VideoFrameDecoder.
        val loader = ImageLoader.Builder(this).components {
            // Lets the shared Coil loader decode frames from video files.
            add(VideoFrameDecoder.Factory())
        }.build()
        Coil.setImageLoader(loader)

        // Раз в запуск, и не при повороте.
        if (savedInstanceState == null) window.decorView.post {
            Dostup.privetstvie?.invoke(this)
        }

        setContent { KastTheme { OnCreateContent() } }
    }

    override fun onDestroy() {
        // Discovery, the connection and the cast controller are shut down before super.onDestroy.
        discovery.stop()
        client.disconnect()
        castController.release()
        super.onDestroy()
    }

    private fun obrabotatAvtostart(intent: Intent) {
        // An intent without a "tv" extra is ignored.
        val tv = intent.getStringExtra("tv") ?: return
        lifecycleScope.launch { obrabotatAvtostart(tv) }
    }

    // Автозапуск показа: если ещё не подключены — ищем телевизор по адресу,
    // подключаемся, ждём подключения и запускаем показ.
    private suspend fun obrabotatAvtostart(tv: String) {
        // With an existing endpoint, the lookup is skipped but the wait below still runs.
        if (client.currentEndpoint == null) {
            // Находит телевизор по его адресу в фоновом потоке (IO).
            val targetEndpoint = withContext(Dispatchers.IO) { TvByAddress.ask(tv) }
            // A TV that does not answer at the given address ends autostart with a log line.
            if (targetEndpoint == null) {
                DiagLog.add("автозапуск: телевизор ${tv} не отозвался")
                return
            }
            client.connectTo(targetEndpoint)
        }
        // Дожидаемся подключения не дольше 30 секунд.
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 500 ms, so there are about 60 checks before the 30 s deadline.
        while (client.connection.value !is ConnectionState.Connected &&
            System.currentTimeMillis() < deadline) {
            delay(500)
        }
        // Checked again after the loop, because the loop also ends when the deadline passes.
        if (client.connection.value !is ConnectionState.Connected) {
            DiagLog.add("автозапуск: к телевизору не подключились за ${30} с")
            return
        }
        // После подключения выжидаем полторы секунды и только потом просим показ.
        delay(1500)
        DiagLog.add("автозапуск: начинаю показ по команде")
        // Goes through requestMirror, so the Dostup gate and the permission steps still apply.
        requestMirror()
    }

    // Что показывает setContent.
    @Composable
    private fun OnCreateContent() {
        // An alias, so the many lambdas below read as calls on the activity.
        val activity = this
        // The safe-drawing padding is needed because skrytPaneli lets the window draw edge to
        // edge.
        Box(Modifier.fillMaxSize().padding(WindowInsets.safeDrawing.asPaddingValues())) {
            val discovered by activity.discovery.endpoints.collectAsState()
            val conn by activity.client.connection.collectAsState()
            var showBlockDialog by remember { mutableStateOf(false) }
            // Re-read once a second while the content is shown.
            val blokSeichas = produceState(Dostup.blok()) {
                while (true) {
                    value = Dostup.blok()
                    delay(1000L)
                }
            }
            // Only turns the dialog on; closing it is left to the dialog's own buttons and
            // dismiss.
            LaunchedEffect(blokSeichas.value) {
                if (blokSeichas.value) showBlockDialog = true
            }
            LaunchedEffect(Unit) {
                if (blokSeichas.value) showBlockDialog = true
            }
            // Подсказка «телевизор не найден»: через 20 секунд, если блокировки нет,
            // телевизоров не видно и ни один ещё не находился.
            var podskazkaTv by remember { mutableStateOf(false) }
            // Runs once, 20 s after the content first composes; tvBylNayden keeps the hint away
            // once any TV has been seen.
            LaunchedEffect(Unit) {
                delay(20_000)
                if (!blokSeichas.value && activity.discovery.endpoints.value.isEmpty() &&
                    !activity.discovery.tvBylNayden()
                ) podskazkaTv = true
            }
            // Пока действует блокировка, подсказку прячем; снятие блокировки её не возвращает.
            LaunchedEffect(blokSeichas.value) {
                if (blokSeichas.value) podskazkaTv = false
            }
            if (showBlockDialog) {
                AlertDialog(
                    onDismissRequest = { showBlockDialog = false },
                    confirmButton = {
                        TextButton(onClick = { showBlockDialog = false }) { Text("Понятно") }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            showBlockDialog = false
                            Dostup.otkrytOplatu?.invoke(activity)
                        }) { Text("Оплатить") }
                    },
                    title = { Text("Доступ ограничен") },
                    text = { Text("Эта функция недоступна в текущей версии.") }
                )
            }
            // These states are read from QualityStore once at first composition and are then
            // refreshed by the loops below.
            var showQ by remember { mutableStateOf(false) }
            var quality by remember { mutableStateOf(QualityStore.load(activity)) }
            var mirrorOn by remember { mutableStateOf(QualityStore.loadMirrored(activity)) }
            var rastyanutOn by remember { mutableStateOf(QualityStore.loadRastyanut(activity)) }
            var autoTune by remember { mutableStateOf(QualityStore.loadAutoTune(activity)) }
            var fpsTarget by remember { mutableStateOf(QualityStore.loadFps(activity)) }
            var captureMaxPx by remember { mutableStateOf(QualityStore.loadCaptureMax(activity)) }
            // При открытии настроек перечитываем сохранённые значения.
            LaunchedEffect(showQ) {
                if (showQ) {
                    quality = QualityStore.load(activity)
                    autoTune = QualityStore.loadAutoTune(activity)
                    fpsTarget = QualityStore.loadFps(activity)
                    captureMaxPx = QualityStore.loadCaptureMax(activity)
                    mirrorOn = QualityStore.loadMirrored(activity)
                    rastyanutOn = QualityStore.loadRastyanut(activity)
                    // While settings are open, changes saved elsewhere reach these states within
                    // about half a second.
                    while (true) {
                        delay(500L)
                        val settings = QualityStore.load(activity)
                        // A value is only written when it differs from what the screen holds.
                        if (settings != quality) quality = settings
                        val loadFps = QualityStore.loadFps(activity)
                        if (loadFps != fpsTarget) fpsTarget = loadFps
                        val loadCaptureMax = QualityStore.loadCaptureMax(activity)
                        if (loadCaptureMax != captureMaxPx) captureMaxPx = loadCaptureMax
                        val loadMirrored = QualityStore.loadMirrored(activity)
                        if (loadMirrored != mirrorOn) mirrorOn = loadMirrored
                        val loadRastyanut = QualityStore.loadRastyanut(activity)
                        if (loadRastyanut != rastyanutOn) rastyanutOn = loadRastyanut
                        val loadAutoTune = QualityStore.loadAutoTune(activity)
                        if (loadAutoTune != autoTune) autoTune = loadAutoTune
                    }
                }
            }
            // This effect sits above the settings return, so it stays active while settings are
            // open.
            LaunchedEffect(Unit) {
                rastyanutOn = QualityStore.loadRastyanut(activity)
                mirrorOn = QualityStore.loadMirrored(activity)
                // While settings are closed, stretch and mirror changes saved elsewhere are
                // picked up every half second; with settings open the loop above does it.
                while (true) {
                    delay(500L)
                    if (!showQ) {
                        val loadRastyanut = QualityStore.loadRastyanut(activity)
                        if (loadRastyanut != rastyanutOn) rastyanutOn = loadRastyanut
                        val loadMirrored = QualityStore.loadMirrored(activity)
                        if (loadMirrored != mirrorOn) mirrorOn = loadMirrored
                    }
                }
            }
            if (showQ) {
                val mirrorActive by MirrorService.active.collectAsState()
                // Автоматика «взведена», только если ни одна ручка не взята вручную.
                val autoArmed = autoTune && QualityStore.Knob.entries.none { QualityStore.isManual(activity, it) }
                val realLimit by activity.pairLimitFlow.collectAsState()
                // Read again on every recomposition of the settings screen.
                val chastotaEkrana = activity.screenRefreshHz()
                val bitrateManual = QualityStore.isManual(activity, QualityStore.Knob.BITRATE)
                val fpsManual = QualityStore.isManual(activity, QualityStore.Knob.FPS)
                val captureManual = QualityStore.isManual(activity, QualityStore.Knob.CAPTURE)
                val syncManual = QualityStore.isManual(activity, QualityStore.Knob.LEAD)
                val autoSync by activity.autoSyncFlow.collectAsState()
                val overlayOn = OverlayPanel.allowed(activity)
                // Arguments are positional, and each change lambda follows the value it changes.
                QualityScreen(
                    quality,
                    { upd ->
                        val prev = quality
                        // Example: bitrate goes from 8 000 to 12 000 with a mirror running. The
                        // value is saved, BITRATE is marked manual, the change is logged as 12
                        // Mbit and sent live, and there is no pushTune, because no TV-bound field
                        // changed.
                        quality = upd
                        QualityStore.save(activity, upd)
                        if (upd.bitrateKbps != prev.bitrateKbps) {
                            QualityStore.takeManual(activity, QualityStore.Knob.BITRATE)
                            note("настройки: битрейт ${upd.bitrateKbps / 1_000} Мбит (вручную)")
                        }
                        // Ползунок поставил рукой — автомат эту досрочку больше не трогает.
                        if (upd.renderLeadMs != prev.renderLeadMs)
                            QualityStore.takeManual(activity, QualityStore.Knob.LEAD)
                        if (MirrorService.active.value &&
                            upd.bitrateKbps != prev.bitrateKbps
                        ) MirrorService.setBitrateLive(activity, upd.bitrateKbps)
                        if (upd.audioTrimMs != prev.audioTrimMs) {
                            // Unlike bitrate, the trim is sent without checking whether a mirror
                            // is running.
                            MirrorService.setAudioTrimLive(activity, upd.audioTrimMs)
                        }
                        // Связку на телик — ТОЛЬКО если задело присланное туда.
                        if (upd.renderLeadMs != prev.renderLeadMs ||
                            upd.audioTrimMs != prev.audioTrimMs ||
                            upd.autoSyncEnabled != prev.autoSyncEnabled
                        ) CastLink.pushTune(activity)
                    },
                    { showQ = false },
                    mirrorActive,
                    {
                        // Stopping the mirror from settings also closes settings.
                        MirrorService.stop(activity)
                        showQ = false
                    },
                    bitrateManual,
                    fpsManual,
                    captureManual,
                    syncManual,
                    overlayOn,
                    {
                        activity.startActivity(OverlayPanel.permissionIntent(activity))
                    },
                    {
                        // «Вернуться к стандартным»: заводские значения, все ручки — снова на Авто.
                        QualityStore.primenitZavodskieSborki(activity, sbros = true)
                        QualityStore.returnAllToAuto(activity)
                        quality = QualityStore.load(activity)
                        fpsTarget = QualityStore.loadFps(activity)
                        captureMaxPx = QualityStore.loadCaptureMax(activity)
                        if (MirrorService.active.value) {
                            MirrorService.setBitrateLive(activity, quality.bitrateKbps)
                            MirrorService.setFpsLive(activity, fpsTarget)
                            MirrorService.setCaptureLive(activity, captureMaxPx)
                        }
                        CastLink.pushTune(activity)
                        note("настройки: сброс к стандартным")
                    },
                    mirrorOn,
                    { v ->
                        mirrorOn = v
                        // While mirroring, the flip goes through MirrorService instead of being
                        // saved here; the polling loops then bring mirrorOn in line with the
                        // store.
                        if (MirrorService.active.value) MirrorService.flip(activity)
                        else QualityStore.saveMirrored(activity, v)
                    },
                    rastyanutOn,
                    { v ->
                        rastyanutOn = v
                        QualityStore.saveRastyanut(activity, v)
                        // Сразу на ТВ — без перезапуска.
                        CastLink.pushTune(activity)
                        note("показ на ТВ: " +
                            if (v) "растянуть на весь экран" else "целиком"
                        )
                    },
                    autoSync,
                    autoArmed,
                    { v ->
                        autoTune = v
                        // The switch state is saved before the knobs change, whichever way it
                        // goes.
                        QualityStore.saveAutoTune(activity, v)
                        note("настройки: переключатель автоматики → " +
                            if (v) "ВКЛЮЧЁН" else "ВЫКЛЮЧЕН")
                        if (v) {
                            // Запоминаем свои значения и отдаём все ручки автомату.
                            QualityStore.rememberMine(activity)
                            QualityStore.returnAllToAuto(activity)
                        } else {
                            // Возвращаем свои значения, все ручки — вручную.
                            QualityStore.restoreMine(activity)
                            // Every knob, not only the changed ones, is marked manual when
                            // automation is switched off.
                            for (knob in QualityStore.Knob.entries) {
                                QualityStore.takeManual(activity, knob)
                            }
                            // Если зеркало идёт — применяем на ходу.
                            if (MirrorService.active.value) {
                                MirrorService.setBitrateLive(activity, QualityStore.load(activity).bitrateKbps)
                                MirrorService.setFpsLive(activity, QualityStore.loadFps(activity))
                                MirrorService.setCaptureLive(activity, QualityStore.loadCaptureMax(activity))
                            }
                        }
                        // Перечитываем, чтоб экран не врал.
                        quality = QualityStore.load(activity)
                        fpsTarget = QualityStore.loadFps(activity)
                        captureMaxPx = QualityStore.loadCaptureMax(activity)
                    },
                    fpsTarget,
                    { v ->
                        val prev = fpsTarget
                        // Any fps choice marks the knob manual, but a running mirror is only told
                        // when the value actually changed.
                        fpsTarget = v
                        QualityStore.saveFps(activity, v)
                        QualityStore.takeManual(activity, QualityStore.Knob.FPS)
                        // Крутнул ручку посреди показа — применяем на ходу.
                        if (MirrorService.active.value && v != prev) {
                            MirrorService.setFpsLive(activity, v)
                            note("настройки: кадры $v — применено на ходу")
                        }
                    },
                    captureMaxPx,
                    { v ->
                        val prev = captureMaxPx
                        captureMaxPx = v
                        // Follows the same rule as fps: the value is saved and marked manual every
                        // time, and sent live only on a change.
                        QualityStore.saveCaptureMax(activity, v)
                        QualityStore.takeManual(activity, QualityStore.Knob.CAPTURE)
                        if (MirrorService.active.value && v != prev) {
                            MirrorService.setCaptureLive(activity, v)
                            note("настройки: съёмка $v точек — применено на ходу")
                        }
                    },
                    realLimit,
                    chastotaEkrana,
                )
                // This return leaves OnCreateContent() entirely, so while settings are open nothing
                // below is composed: no screens, banner or dialogs. State remembered below, including
                // screen, leaves the composition and starts again at HOME when settings close.
                return
            }
            val library by activity.itemsFlow.collectAsState()
            // Starts at HOME each time this part enters composition, including after settings
            // close.
            var screen by remember { mutableStateOf(Screen.HOME) }
            LaunchedEffect(Unit) {
                // Refreshes the overlay flag, since permission may have changed while settings or
                // another screen was open.
                activity.overlayRazreshenFlow.value = OverlayPanel.allowed(activity)
            }
            val linkState = conn
            // The TV name while connected or reconnecting, null otherwise; null sends the main and
            // library buttons to the connect screen.
            val backToTvName = when (linkState) {
                is ConnectionState.Connected -> linkState.name
                is ConnectionState.Reconnecting -> linkState.name
                else -> null
            }
            // Keyed on the name: losing the link while in the library returns home, and connecting
            // while on the connect screen also returns home.
            LaunchedEffect(backToTvName) {
                if (backToTvName == null && screen == Screen.LIBRARY) screen = Screen.HOME
                // Телевизор на связи, а открыт экран подключения — на главный.
                if (backToTvName != null && screen == Screen.CONNECT) screen = Screen.HOME
            }
            // Back is handled here only away from HOME; on HOME it goes to the system.
            BackHandler(screen != Screen.HOME) { screen = Screen.HOME }
            val nowPlaying by activity.castController.nowPlaying.collectAsState()
            val status by activity.statusFlow.collectAsState()
            val mirroring by MirrorService.active.collectAsState()
            val drmWarning by activity.showDrmWarning.collectAsState()
            LaunchedEffect(mirroring) {
                // The effect restarts whenever mirroring changes. The loop condition is fixed for
                // each run, so it polls only in runs started while mirroring.
                mirrorOn = QualityStore.loadMirrored(activity)
                // Пока идёт показ, раз в полсекунды сверяем флаг отражения с сохранённым.
                while (mirroring) {
                    delay(500)
                    val fromStore = QualityStore.loadMirrored(activity)
                    if (fromStore != mirrorOn) mirrorOn = fromStore
                }
            }

            Box(Modifier.fillMaxSize()) {
                // nowPlaying is a delegated property and cannot be smart-cast, hence the !! inside
                // the checked branch.
                if (nowPlaying != null) {
                    // Каст идёт на телик — показываем ПУЛЬТ вместо приложения.
                    RemoteScreen(
                        nowPlaying!!,
                        status,
                        { activity.lifecycleScope.launch { activity.castController.togglePlay(status) } },
                        { ms -> activity.lifecycleScope.launch { activity.castController.seek(ms) } },
                        { lvl -> activity.lifecycleScope.launch { activity.castController.setVolume(lvl) } },
                        { activity.lifecycleScope.launch { activity.castController.next() } },
                        { activity.lifecycleScope.launch { activity.castController.prev() } },
                        { activity.lifecycleScope.launch { activity.castController.stop() } },
                        { activity.castController.toggleSlideshow() },
                        { activity.lifecycleScope.launch { activity.castController.stop() } }
                    )
                } else when (screen) {
                    Screen.HOME -> {
                        // The link counts as breaking when either the service reports it or the
                        // client is reconnecting.
                        val svyazRvyotsya = MirrorService.svyazRvyotsya.collectAsState().value ||
                            linkState is ConnectionState.Reconnecting
                        val mirrorFps = MirrorService.sentFps.collectAsState().value
                        val mirrorMbit = MirrorService.sentMbit.collectAsState().value
                        val rezhim = Rezhimy.vybran.collectAsState().value
                        val rezhimStroka = Rezhimy.stroka.collectAsState().value
                        val overlayReady = activity.overlayRazreshenFlow.collectAsState().value
                        // Баннер и блокировка перечитываются раз в пять секунд, пока виден главный.
                        val nadpis by produceState(Dostup.nadpis?.invoke()) {
                            while (true) {
                                value = Dostup.nadpis?.invoke()
                                delay(5_000)
                            }
                        }
                        val blokNaGlavnoy by produceState(Dostup.blok()) {
                            while (true) {
                                value = Dostup.blok()
                                delay(5_000)
                            }
                        }
                        // Обновляем строку режимов раз в секунду.
                        LaunchedEffect(Unit) {
                            while (true) {
                                Rezhimy.obnovitStroku(activity)
                                delay(1000)
                            }
                        }
                        // Null when Dopolnenie.kamery is null; otherwise it opens the camera
                        // screen.
                        val onKamery: (() -> Unit)? =
                            if (Dopolnenie.kamery == null) null else { { screen = Screen.KAMERY } }
                        HomeScreen(
                            backToTvName,
                            discovered.isEmpty(),
                            DemoQuotaStore.isDemo(),
                            mirroring,
                            svyazRvyotsya,
                            { screen = Screen.CONNECT },
                            {
                                // Main button behaviour: with no TV it opens the connect screen,
                                // and below API 29 it does nothing. While mirroring it stops the
                                // mirror. Demo builds check the quota and show either the limit
                                // dialog or the warning, and other builds show the warning.
                                // Confirming the warning starts the mirror.
                                if (backToTvName == null) {
                                    screen = Screen.CONNECT
                                } else if (Build.VERSION.SDK_INT >= 29) {
                                    if (mirroring) {
                                        MirrorService.stop(activity)
                                    } else if (DemoQuotaStore.isDemo()) {
                                        // DEMO: сначала сверяемся с квотой, потом предупреждение.
                                        val (verdict, next) = DemoQuotaStore.quota().evaluate(DemoQuotaStore.load(activity))
                                        // The new quota state is saved before the verdict is acted
                                        // on, so a blocked attempt still updates it.
                                        DemoQuotaStore.save(activity, next)
                                        when (verdict) {
                                            is QuotaVerdict.Blocked -> activity.showDemoBlocked.value = verdict.waitMs
                                            is QuotaVerdict.Allowed -> activity.showDrmWarning.value = true
                                        }
                                    } else {
                                        activity.showDrmWarning.value = true
                                    }
                                }
                            },
                            {
                                // The library opens only after the Dostup gate, and only when a TV
                                // is linked; otherwise the connect screen opens.
                                Dostup.pustit(activity) {
                                    screen = if (backToTvName == null) Screen.CONNECT else Screen.LIBRARY
                                }
                            },
                            { showQ = true },
                            { screen = Screen.POMOSHCH },
                            mirrorFps,
                            mirrorMbit,
                            mirrorOn,
                            { v ->
                                mirrorOn = v
                                if (MirrorService.active.value) MirrorService.flip(activity)
                                else QualityStore.saveMirrored(activity, v)
                            },
                            rastyanutOn,
                            { v ->
                                rastyanutOn = v
                                QualityStore.saveRastyanut(activity, v)
                                CastLink.pushTune(activity)
                                note("показ на ТВ: " +
                                    if (v) "растянуть на весь экран" else "целиком"
                                )
                            },
                            rezhim,
                            { r -> Rezhimy.primenit(activity, r, "кнопка") },
                            rezhimStroka,
                            overlayReady,
                            { activity.startActivity(OverlayPanel.permissionIntent(activity)) },
                            nadpis,
                            { Dostup.otkrytOplatu?.invoke(activity) },
                            blokNaGlavnoy,
                            onKamery,
                        )
                    }
                    // A manual host connection reports its result to the done callback from a
                    // coroutine.
                    Screen.CONNECT -> ConnectScreen(
                        discovered,
                        conn,
                        { activity.client.connectTo(it) },
                        { host, done -> activity.lifecycleScope.launch { done(activity.client.connectByHost(host)) } },
                        { screen = Screen.HOME }
                    )
                    // The empty name is used only if the link drops while this screen is shown,
                    // until the effect above returns home.
                    Screen.LIBRARY -> LibraryScreen(
                        backToTvName ?: "",
                        library,
                        { screen = Screen.HOME },
                        { showQ = true },
                        { activity.sendFileLauncher.launch(arrayOf("*/*")) },
                        { kind -> activity.lifecycleScope.launch { activity.castController.playLibraryTrack(kind) } },
                        { item, all -> activity.lifecycleScope.launch { activity.castController.cast(item, all) } }
                    )
                    Screen.POMOSHCH -> InstruktsiyaScreen({ screen = Screen.HOME }, { activity.versiyaDlyaTv() })
                    // When Dopolnenie.kamery is null, nothing is drawn for this screen.
                    Screen.KAMERY -> Dopolnenie.kamery?.Ekran(
                        backToTvName ?: "",
                        { ssylka, nazvanie ->
                            activity.lifecycleScope.launch { activity.client.kameraPoslat(ssylka, nazvanie) }
                        },
                        { activity.lifecycleScope.launch { activity.client.kameraOstanovit() } },
                        { screen = Screen.HOME },
                    )
                }

                // Баннер переподключения
                if (linkState is ConnectionState.Reconnecting) {
                    // Drawn over any screen, including the remote, while the client reconnects.
                    Snackbar(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                        Text("Переподключение к телевизору…")
                    }
                }

                // DEMO: лимит исчерпан.
                activity.showDemoBlocked.collectAsState().value?.let { wait ->
                    AlertDialog(
                        onDismissRequest = { activity.showDemoBlocked.value = null },
                        confirmButton = {
                            TextButton(onClick = { activity.showDemoBlocked.value = null }) { Text("Понятно") }
                        },
                        title = { Text("DEMO") },
                        text = {
                            androidx.compose.material3.Text(
                                "DEMO-лимит исчерпан; " +
                                    "осталось примерно ${wait / 60_000} мин. " +
                                    "Платные версии эту штуку не показывают."
                            )
                        }
                    )
                }
                if (podskazkaTv) {
                    AlertDialog(
                        onDismissRequest = { podskazkaTv = false },
                        confirmButton = {
                            // Hides the hint and opens the TV version.
                            TextButton(onClick = {
                                podskazkaTv = false
                                activity.versiyaDlyaTv()
                            }) { Text("Версия для телевизора") }
                        },
                        dismissButton = {
                            TextButton(onClick = { podskazkaTv = false }) { Text("Позже") }
                        },
                        title = { Text("Телевизор не находится") },
                        text = {
                            Text("MelviVel нужен и на телевизоре: откройте его там, в той же сети Wi-Fi. " +
                                "Нет на телевизоре — сохраните версию для него с этого телефона.")
                        }
                    )
                }
                // Confirming closes the dialog first and then calls requestMirror, so the gate and
                // permission steps run after the dialog is gone.
                if (drmWarning) {
                    AlertDialog(
                        onDismissRequest = { activity.showDrmWarning.value = false },
                        confirmButton = {
                            TextButton(onClick = {
                                activity.showDrmWarning.value = false
                                activity.requestMirror()
                            }) { Text("Продолжить") }
                        },
                        dismissButton = {
                            TextButton(onClick = { activity.showDrmWarning.value = false }) { Text("Отмена") }
                        },
                        title = { Text("DEMO-ограничение") },
                        text = {
                            androidx.compose.material3.Text(
                                "DEMO-ограничение: рисуем только свои пиксели. " +
                                    "Защищённое проверкой железа (стриминг, " +
                                    "уведомления, некоторые игры) здесь чёрным " +
                                    "не спрыгнет — и не потому что запрещено " +
                                    "закон, а потому что через нас оно так ходить " +
                                    "не умеет. Хочешь полный спортзал без этого — это " +
                                    "там, по-честному."
                            )
                        }
                    )
                }
            }
        }
    }
}
