/*
 * Runs the TV side of a phone-to-TV link. ControlServer carries messages both ways and
 * NsdRegistrar advertises its port. Incoming messages pass through handleMessage on the main
 * thread and go either to the ExoPlayer, for media URLs, or to a MirrorPlayer, for screen
 * mirroring. The UI reads the state and notice flows, and a loop started by start() sends the
 * phone a Status snapshot every half second. Visibility on the network follows the app's
 * foreground life: svernulis sends TvLeft and closes the server, vernulis reopens it, and a lost
 * phone gets a five-second grace job before everything resets to Idle.
 */
package com.melvivel.tv

import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melvivel.shared.AutoSyncReport
import com.melvivel.shared.CastMessage
import com.melvivel.shared.ControlServer
import com.melvivel.shared.DiagLog
import com.melvivel.shared.ErrorMessage
import com.melvivel.shared.Hello
import com.melvivel.shared.MediaKind
import com.melvivel.shared.MirrorFlip
import com.melvivel.shared.MirrorReady
import com.melvivel.shared.MirrorReceiver
import com.melvivel.shared.MirrorStart
import com.melvivel.shared.MirrorStop
import com.melvivel.shared.MirrorTune
import com.melvivel.shared.Notice
import com.melvivel.shared.Pause
import com.melvivel.shared.PlaybackState
import com.melvivel.shared.Play
import com.melvivel.shared.Resume
import com.melvivel.shared.Seek
import com.melvivel.shared.SendFile
import com.melvivel.shared.SetVolume
import com.melvivel.shared.ShowPhoto
import com.melvivel.shared.Status
import com.melvivel.shared.Stop
import com.melvivel.shared.TvLeft
import com.melvivel.shared.TvStats
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Сессия на стороне телевизора: поднимает канал управления, принимает команды телефона,
 * проигрывает медиа через ExoPlayer и шлёт телефону состояние.
 */
class TvSession(private val context: Context, private val scope: CoroutineScope) {

    /**
     * Set by the first start() call and never cleared, so later start() calls still open the
     * server but never launch a second status loop.
     */
    private var doklad = false          // периодическая отправка status уже крутится
    /**
     * Set synchronously before the launched server.start(), so a second otkrytDver arriving while
     * the start is still suspended returns early instead of starting the server twice.
     */
    @Volatile private var dverOtkryta = false
    /**
     * Checked by the coroutine launched in svernulis after TvLeft is sent: if vernulis has set it
     * back to true in the meantime, the server is left open.
     */
    @Volatile private var naEkrane = true  // false between svernulis and vernulis
    /**
     * Replaced on every disconnect and cancelled on reconnect; a job that lives through its five
     * seconds stops playback and mirroring and returns to Idle.
     */
    private var idleJob: Job? = null    // отсчёт «потерял связь», пока ждём повторного подключения

    /**
     * Falls back to a fixed name when Build.MODEL is blank, so ControlServer and the NSD service
     * name always get a non-blank name.
     */
    val deviceName = if (Build.MODEL.isNullOrBlank()) "Android TV" else Build.MODEL

    /**
     * Starts Idle with the flag false; the flag becomes true on connect and on each return to Idle
     * while a phone is attached, and false after a disconnect or svernulis.
     */
    private val _state = MutableStateFlow<TvScreenState>(TvScreenState.Idle(deviceName, false))
    val state: StateFlow<TvScreenState> = _state

    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice        // короткая надпись-подсказка поверх экрана

    /**
     * Holds the timer that clears the current notice; showNotice cancels it first so an older
     * timer cannot wipe a newer text.
     */
    private var noticeJob: Job? = null

    private val nsd = NsdRegistrar(context)

    // размер экрана в пикселях: (длинная сторона, короткая сторона)
    private val screenSize: Pair<Int, Int> by lazy {
        // Sorted so orientation does not matter: metrics of 1080 wide by 1920 high still give
        // (1920, 1080).
        val m = context.resources.displayMetrics
        maxOf(m.widthPixels, m.heightPixels) to minOf(m.widthPixels, m.heightPixels)
    }

    /**
     * Built during construction, so screenSize and ChastotaEkrana.chastoty are read at once; the
     * first callback routes every incoming message to handleMessage, the second reports connect
     * and disconnect.
     */
    private val server = ControlServer(
        deviceName,
        screenSize.first,
        screenSize.second,
        ChastotaEkrana.chastoty(context),
        { msg -> handleMessage(msg) },
        { connected ->
            if (!connected) {
                // связь с телефоном пропала: даём 5 секунд на переподключение, иначе
                // возвращаем ТВ на заставку
                if (_state.value is TvScreenState.Idle)
                    // Only an Idle screen changes at once; a video or mirror screen stays up
                    // during the grace period, so a quick reconnect does not interrupt it.
                    _state.value = TvScreenState.Idle(deviceName, false)
                idleJob = scope.launch {
                    delay(5000)
                    // The ExoPlayer is touched only on the main thread, hence the switch; if
                    // nothing has used it yet, this is where the lazy player gets built.
                    withContext(Dispatchers.Main) { player.stop(); player.clearMediaItems() }
                    stopMirror(returnToIdle = true)
                    _state.value = TvScreenState.Idle(deviceName, false)
                    DiagLog.add("телефон отключился — вернулся на заставку")
                }
            } else {
                // телефон вернулся — отменяем отложенный сброс
                idleJob?.cancel(); idleJob = null
                // As on disconnect, a non-Idle screen keeps its state; only the Idle flag is
                // raised to true.
                if (_state.value is TvScreenState.Idle)
                    _state.value = TvScreenState.Idle(deviceName, true)
            }
        }
    )

    /**
     * Kept as a separate Lazy so stop() and svernulis can ask isInitialized() and avoid creating a
     * player only to stop or release it.
     */
    private val playerDelegate = lazy {
        ExoPlayer.Builder(context).build().apply {
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // send suspends and listener callbacks cannot, so the error report goes out in
                    // its own coroutine while the screen drops to Idle right away.
                    scope.launch {
                        server.send(ErrorMessage("playback",
                            "Не удалось воспроизвести: ${error.errorCodeName}"))
                    }
                    _state.value = TvScreenState.Idle(deviceName, true)
                }
            })
            addListener(PriborPleera.slushatel())
        }
    }
    val player: ExoPlayer by playerDelegate

    private var mirrorReceiver: MirrorReceiver? = null
    /**
     * Set by MirrorStart and cleared by stopMirror; MirrorFlip and MirrorTune do nothing while it
     * is null.
     */
    private var mirrorPlayer: MirrorPlayer? = null
    // событие «экранный показ на этом ТВ только что отпущен»
    val pokazOtpushchen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val audio: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Короткая надпись-подсказка поверх экрана (например, о полученном файле).
    private fun showNotice(text: String, ms: Int) {
        DiagLog.add("надпись на экране: $text")
        noticeJob?.cancel()
        _notice.value = text
        noticeJob = scope.launch {
            // Durations are clamped, so a Notice of 100 ms stays up for 500 ms and one of 60000 ms
            // for 30 seconds.
            delay(ms.toLong().coerceIn(500L, 30_000L))
            _notice.value = ""
        }
    }

    // Телефон присылает адрес файла — как «WiFi-флешка»: телевизор сам забирает файл
    // и кладёт в папку приложения.
    private fun receiveFile(url: String, name: String) {
        // The 30-second notice covers the download; the success or failure notice replaces it and
        // cancels its timer.
        showNotice("Получаю файл: $name…", 30_000)
        scope.launch(Dispatchers.IO) {
            runCatching {
                val source = URL(url)
                // Only http and https pass; any other scheme fails the require, lands in onFailure
                // and is logged with its message.
                require(source.protocol.equals("http", ignoreCase = true) ||
                        source.protocol.equals("https", ignoreCase = true)) {
                    "неподдерживаемый адрес: ${source.protocol}"
                }
                val dir = File(context.getExternalFilesDir(null), "Получено")
                dir.mkdirs()
                // только имя файла, без пути — чтобы не выйти за пределы папки
                val file = File(dir, File(name).name.ifBlank { "файл_${System.currentTimeMillis()}" })
                source.openStream().use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                file
            }.onSuccess { file ->
                DiagLog.add("WiFi-флешка: получен «${file.name}», ${file.length() / 1024} КБ, лежит в ${file.parent}")
                // The download runs on IO, but the result notice is switched to Main like every
                // other showNotice call in this branch.
                withContext(Dispatchers.Main) { showNotice("Файл получен: ${file.name}", 6000) }
            }.onFailure {
                DiagLog.add("WiFi-флешка: не получилось принять «$name»: ${it.message}")
                withContext(Dispatchers.Main) { showNotice("Не получилось принять файл", 4000) }
            }
        }
    }

    /** Сообщает телефону, что ТВ уходит (TvLeft), и дожидается отправки. */
    @Throws(InterruptedException::class)
    fun poproshchatsya() {
        DiagLog.add("телефону: ухожу, показ можно останавливать")
        // runBlocking holds the calling thread until the send completes; a send failure is
        // swallowed, so the caller only has to deal with interruption.
        runBlocking { runCatching { server.send(TvLeft) } }
    }

    /** Отчёт телефону о показе: пишем в диагностику и отправляем TvStats. */
    fun otchetTelefonu(fps: Double, lost: Long, jitterMs: Int, waitMs: Int, freezes: Int, audioGaps: Int = 0) {
        DiagLog.add("телефону: показал %.1f кадров/с, потерял %d".format(fps, lost))
        scope.launch {
            // Fills the slots that the mirror callback fills from f500, gap and queue with zeros,
            // and passes freezes where that callback passes f200.
            server.send(TvStats(fps, lost, freezes, 0, 0, jitterMs, waitMs, 0, audioGaps))
        }
    }

    /** Открывает дверь: запускает канал управления и объявляет приставку в сети. */
    private fun otkrytDver() {
        if (dverOtkryta) return
        dverOtkryta = true
        scope.launch {
            // controlPort is published only after start returns the bound port, so it still reads
            // 0 while the start is pending.
            val port = server.start()
            controlPort = port
            nsd.register("MelviVel $deviceName", port)
            DiagLog.add("дверь открыта: канал на порту $port, объявился в сети")
        }
    }

    /** Закрывает дверь: убирает объявление из сети и останавливает канал. */
    private fun zakrytDver() {
        dverOtkryta = false
        // Each step is wrapped separately so a failing unregister still lets the server stop and
        // the port reset.
        runCatching { nsd.unregister() }
        runCatching { server.stop() }
        controlPort = 0
        DiagLog.add("дверь закрыта — телефон нас больше не видит")
    }

    fun start() {
        DiagLog.add("экран телевизора ${screenSize.first}x${screenSize.second} точек")
        otkrytDver()
        if (doklad) return
        doklad = true
        scope.launch {
            while (isActive) {
                // Two snapshots a second; the wait comes first, so the first Status goes out half
                // a second after start.
                delay(500)
                // снимок состояния плеера для телефона
                val status = withContext(Dispatchers.Main) {
                    val playing = player.isPlaying
                    val state = when {
                        // Idle wins over the player's own state, and a photo screen after
                        // player.stop() reports PAUSED because isPlaying is false.
                        _state.value is TvScreenState.Idle -> PlaybackState.IDLE
                        playing -> PlaybackState.PLAYING
                        else -> PlaybackState.PAUSED
                    }
                    // ExoPlayer reports an unknown duration as a negative value, which is sent as
                    // 0; volume is scaled to percent, so stream 7 of max 15 gives 700 / 15 = 46,
                    // with the max floored at 1 against division by zero.
                    Status(
                        state,
                        player.currentPosition.coerceAtLeast(0),
                        player.duration.coerceAtLeast(0),
                        audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
                            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1),
                    )
                }
                // Sent after leaving the main-thread block, so a slow send does not hold the main
                // thread.
                server.send(status)
            }
        }
    }

    fun stop() {
        // The mirror is released before the server stops, and the ExoPlayer is released only if
        // something had created it.
        stopMirror(returnToIdle = false)
        nsd.unregister()
        server.stop()
        if (playerDelegate.isInitialized()) player.release()
    }

    /** Приложение свернули — отпускаем показ, прощаемся с телефоном и закрываем дверь. */
    fun svernulis() {
        DiagLog.add("приложение свернули — отпускаю показ, прощаюсь и закрываю дверь")
        // The isInitialized check avoids building a player here just to stop it.
        if (playerDelegate.isInitialized()) runCatching { player.stop(); player.clearMediaItems() }
        stopMirror(returnToIdle = true)
        _state.value = TvScreenState.Idle(deviceName, false)
        naEkrane = false
        scope.launch {
            // TvLeft goes out before zakrytDver so the phone still gets it over the open
            // connection.
            runCatching { server.send(TvLeft) }      // успеваем сказать до закрытия сокета
            // и сразу исчезаем с сети — если нас тем временем не открыли снова
            if (!naEkrane) zakrytDver()
        }
    }

    /** Снова открыли на ТВ — открываем дверь, телефон опять видит приставку. */
    fun vernulis() {
        naEkrane = true
        // If the coroutine from svernulis has not closed the server yet, the flag is still set and
        // nothing needs reopening.
        if (dverOtkryta) return
        DiagLog.add("приложение вернулось на экран — открываю дверь")
        otkrytDver()
    }

    /**
     * Runs each message on the main thread, so the ExoPlayer and the state flows are changed from
     * one thread even when messages arrive from the server's side.
     */
    internal suspend fun handleMessage(msg: CastMessage): Unit = withContext(Dispatchers.Main) {
        // Показ (зеркало, видео, фото, файлы) требует пробного или оплаченного доступа;
        // управление не проверяем.
        val vezdeProver = msg is MirrorStart || msg is Play || msg is ShowPhoto || msg is SendFile
        val dostup = TvDostup.mozhno
        // A null TvDostup.mozhno means no check at all; otherwise a false result sends the phone
        // an error and invokes TvDostup.nelzya if set.
        if (vezdeProver && dostup != null && !dostup()) {
            DiagLog.add("показ не пущен: проба кончилась, оплаты нет — окно оплаты на ТВ")
            server.send(ErrorMessage("oplata",
                "Пробный период на телевизоре закончился — оплатите на телевизоре " +
                "или в MelviVel на телефоне"))
            TvDostup.nelzya?.invoke()
            return@withContext
        }
        when (msg) {
            is Play -> {
                PriborPleera.nachalo(msg.url, msg.title)
                // returnToIdle is false because the state is replaced a few lines below; the same
                // holds for ShowPhoto and MirrorStart.
                stopMirror(returnToIdle = false)
                player.setMediaItem(MediaItem.fromUri(msg.url))
                player.prepare()
                player.play()
                _state.value = if (msg.kind == MediaKind.AUDIO) TvScreenState.Audio(msg.title)
                               else TvScreenState.Video(msg.title)
            }
            is ShowPhoto -> {
                stopMirror(returnToIdle = false)
                player.stop()
                _state.value = TvScreenState.Photo(msg.url, msg.title)
            }
            is SendFile -> receiveFile(msg.url, msg.name)
            // Pause, Resume and Seek act on the ExoPlayer even when a photo or mirror is on
            // screen, and they leave the screen state unchanged.
            Pause -> player.pause()
            Resume -> player.play()
            is Seek -> player.seekTo(msg.positionMs)
            is SetVolume -> {
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Percent is clamped, then scaled with integer math: 50 percent of a max of 15
                // gives 750 / 100 = 7.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                    msg.percent.coerceIn(0, 100) * max / 100, 0)
            }
            Stop -> {
                player.stop()
                player.clearMediaItems()
                _state.value = TvScreenState.Idle(deviceName, true)
            }
            is Hello -> Unit
            is Status, is ErrorMessage -> Unit
            is MirrorStart -> {
                // Зеркало: глушим своё воспроизведение, готовим плеер зеркала и отвечаем MirrorReady.
                stopMirror(returnToIdle = false)
                // Here player still means the ExoPlayer property; the local val declared below
                // shadows it for the rest of this branch.
                player.stop()
                player.clearMediaItems()
                DiagLog.add("старт зеркала ${msg.width}x${msg.height}, сглаживание ${msg.renderLeadMs} мс, " +
                    "подстройка звука ${msg.audioTrimMs} мс" +
                    (if (!msg.autoSync) ", автосведение ВЫКЛЮЧЕНО" else "") +
                    (if (msg.mirrored) ", зеркально" else ""))
                // renderLeadMs is multiplied by a million before it reaches MirrorPlayer, so 40
                // becomes 40_000_000; the two callbacks forward the auto-sync result and stats to
                // the phone in their own coroutines.
                val player = MirrorPlayer(
                    msg.width, msg.height,
                    msg.renderLeadMs * 1_000_000L,
                    msg.audioTrimMs,
                    msg.autoSync,
                    // итог автосведения отправляем телефону
                    { ms, ok ->
                        scope.launch { server.send(AutoSyncReport(ms, ok)) }
                    },
                    { fps, dropped, f200, f500, gap, jitter, latency, queue, audioGaps ->
                        scope.launch { server.send(TvStats(fps, dropped, f200,
                            f500, gap, jitter, latency, queue, audioGaps)) }
                    },
                )
                player.mirrored = msg.mirrored
                mirrorPlayer = player
                // The flags are set before the state switches to Mirror, and stopMirror clears
                // pokaz again on the way out.
                ChastotaEkrana.kino = msg.kino
                ChastotaEkrana.pokaz = true
                TvPeer.zaderzhkaPokaza(msg.renderLeadMs)
                _state.value = TvScreenState.Mirror(player, msg.demo)
                // Sent only after the new player is stored in mirrorPlayer and shown in the state.
                server.send(MirrorReady(8100))
            }
            is MirrorFlip -> {
                // Changes only the running player; the next MirrorStart takes its own mirrored
                // value.
                mirrorPlayer?.mirrored = msg.mirrored
            }
            is MirrorTune -> {
                // подстройка идущего показа на лету, без переподключения
                mirrorPlayer?.retune(msg.renderLeadMs, msg.audioTrimMs, msg.autoSync)
                // Unlike the player's retune, these TvPeer and ChastotaEkrana calls run even when
                // no mirror player exists.
                TvPeer.zaderzhkaPokaza(msg.renderLeadMs)
                TvPeer.rezhimPokaza(msg.rastyanut)
                ChastotaEkrana.kino = msg.kino
            }
            is Notice -> showNotice(msg.text, msg.ms)
            // Only a mirror screen is sent back to Idle; a video or photo that replaced it stays,
            // because stopMirror checks the state.
            MirrorStop -> stopMirror(returnToIdle = true)
            is MirrorReady, TvLeft, is AutoSyncReport, is TvStats -> Unit
        }
    }

    /**
     * Called before any new content and on teardown, so it must be harmless with nothing running;
     * each step nulls its field so a repeat call finds nothing to release.
     */
    private fun stopMirror(returnToIdle: Boolean) {
        ChastotaEkrana.pokaz = false
        // tryEmit never suspends; when the one-slot buffer is full, the event is dropped rather
        // than blocking the main thread.
        pokazOtpushchen.tryEmit(Unit)   // сообщаем, что показ отпущен
        mirrorReceiver?.stop(); mirrorReceiver = null
        mirrorPlayer?.release(); mirrorPlayer = null
        TvPeer.otpustit()
        if (returnToIdle && _state.value is TvScreenState.Mirror) {
            _state.value = TvScreenState.Idle(deviceName, true)
        }
    }

    /**
     * controlPort sits in the companion, so code without a session reference can read it; it is 0
     * until the server is bound and again after zakrytDver.
     */
    companion object {
        /** Порт канала управления текущей сессии. */
        @Volatile
        var controlPort: Int = 0
    }
}
