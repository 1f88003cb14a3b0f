/*
 * Captures the phone screen and system audio and streams them over one WebRTC peer connection,
 * with offers and local candidates going out through onSignal and the remote answer and candidates
 * coming back through onAnswer and onCandidate. init must run first to build the factory. start
 * then wires the capturer, video source, texture helper and an optional Dovodka into podklyuchit,
 * which creates the connection, sets codec and bitrate and sends the offer. perestroitSvyaz and
 * perezapustitSvyaz rebuild or restart only the connection and keep capture and audio running.
 * Repeated stats calls turn counter deltas into rates that drive AvtoKadry and AvtoRazmer, and
 * every size and stillness decision of the VP8 path runs on the single-threaded dovodkaPotok
 * queue.
 */
package com.melvivel.phone

import android.content.Context
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Build
import android.os.PowerManager
import com.melvivel.shared.DiagLog
import com.melvivel.shared.Ryad
import com.melvivel.shared.Stereo
import com.melvivel.shared.paraKandidatov
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.AudioSource
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpCapabilities
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.MelvivelKodirovshchik
import org.webrtc.audio.JavaAudioDeviceModule
import kotlin.math.min

/**
 * Field trials given to WebRTC at initialization: a fixed 175 ms playout delay sent to the
 * receiver, zero-hertz screenshare, FlexFEC-03 advertised and enabled, and the Android
 * adapter-availability check disabled. applyCodec tests this same string for "FlexFEC" to decide
 * whether to append the FlexFEC codec, so removing those trials also drops it from the codec list.
 */
private const val webrtcFieldTrials =
    "WebRTC-ForceSendPlayoutDelay/min_ms:175,max_ms:175/WebRTC-ZeroHertzScreenshare/Enabled/WebRTC-AndroidNetworkMonitor-IsAdapterAvailable/Disabled/WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/"

/** Верхний предел битрейта видео, кбит/с. */
private const val CHISTO_KBIT = 31_000

/** Битрейт звука, кбит/с. */
private const val ZVUK_KBIT = 160

/** Доля от предела, которую берём потолком. */
private const val POL_DOLYA = 0.8

/** Потолок битрейта в битах/с: доля [POL_DOLYA] от меньшего из maxBps и предела. */
internal fun polBps(maxBps: Int): Int = (min(maxBps, CHISTO_KBIT * 1000) * POL_DOLYA).toInt()

/** Стартовый битрейт: меньшее из maxBps и предела. */
internal fun startBps(maxBps: Int): Int = min(maxBps, CHISTO_KBIT * 1000)

/**
 * Телефонная сторона связи: снимает экран и звук и отправляет их телевизору по WebRTC.
 */
class PhonePeer(
    private val context: Context,
    private val note: (String) -> Unit,
    private val onSvyazPropala: (Boolean) -> Unit = {},
    private val onSvyazVernulas: () -> Unit = {}
) {

    // One EGL context shared by the encoder factory, the decoder factory and the capture
    // SurfaceTextureHelper; stop releases it last, after everything built on it has been disposed.
    private val egl = EglBase.create()

    // На MediaTek — свой кодировщик, на остальных — стандартный аппаратный.
    private val kodirovshchiki: VideoEncoderFactory by lazy {
        // The lazy value is first built when init hands it to the factory builder; applyCodec
        // later reads its supportedCodecs, so the offered codec list always comes from whichever
        // branch was chosen here.
        if (MelvivelKodirovshchik.nuzhnaNaMtk())
            // The encoder's own log lines are routed to note.
            MelvivelKodirovshchik(egl.eglBaseContext, false, false) { s -> note(s) }
        else
            DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
    }

    private val ryadSnyato = Ryad("снято с экрана")

    // Set only by init; start, podklyuchit and applyCodec use it directly and throw if init has
    // not run, while stop checks isInitialized first.
    private lateinit var factory: PeerConnectionFactory
    private var capturer: ScreenCapturerAndroid? = null
    private var source: VideoSource? = null
    // Set by create and disposed by perestroitSvyaz and stop; onAnswer, onCandidate, stats and the
    // pokoy task all go through it.
    private var peer: PeerConnection? = null
    // Assigned only by applyBitrate; the live setters and the size automata do nothing while it is
    // null.
    private var videoSender: RtpSender? = null
    private var helper: SurfaceTextureHelper? = null
    private var zvukIstochnik: AudioSource? = null
    // Non-null only when VP8 was stored at start; most methods below use it as the switch for the
    // still-picture path.
    private var dovodka: Dovodka? = null
    private var postoyanny: PostoyannyPotok? = null

    // Kept only so stop can release the audio module.
    private var zvukModul: JavaAudioDeviceModule? = null
    // Public; the audio module callback in init fills recording buffers from it, and stats reads
    // its underrun count and ring fill.
    val systemAudio = SystemAudio(note, context)

    // Прошлые показания счётчиков, чтобы считать скорости между опросами.
    private var lastAt = 0L
    // Scale last successfully applied to the video sender's encodings; 0.0 means nothing has been
    // applied since pokoyStart or a rebuild, so the next comparison always differs and a value
    // gets pushed. Volatile because otpravka reads it on the stats callback thread.
    @Volatile private var dovodkaStoit = 0.0
    private var lastSent = 0L
    private var lastBytes = 0L
    private var lastAudioBytes = 0L
    private var lastEncoded = 0L
    private var lastEncodeSec = 0.0
    // Incremented on the capture thread for every frame before the encoder sees it; stats turns it
    // into the raw screen frame rate.
    private val syroeKadry = AtomicLong()
    private var lastSyrye = 0L
    private var lastCaptured = 0L

    private val avtoKadry = AvtoKadry()
    // 0 means no automatic frame ceiling has been chosen yet, so avtoKadryShag falls back to the
    // stored fps.
    private var avtoPotolok = 0
    // Bitrate ceiling in kbps last given to the connection; setBitrateLive compares against it to
    // tell whether the ceiling went up.
    private var potolokKbps = 0

    // Автомат размера кадра: уменьшает изображение, когда кодек не успевает.
    private val avtoRazmer = AvtoRazmer(QualityStore.loadAvtoMasshtab(context))

    // Сколько тиков подряд кодек не справлялся.
    private var neTyanetTikov = 0

    // Выключена — размер не трогаем, всегда полный.
    @Volatile
    var avtomatika: Boolean = QualityStore.loadAvtomatika(context)
        set(on) {
            // The setter body runs as a task on dovodkaPotok, so the new value is stored only when
            // the queue reaches it, in order with pending size decisions; a read right after the
            // assignment can still see the old value.
            dovodkaPotok.execute {
                field = on
                // Turning on pushes nothing at once; the next avtoRazmerShag or primenitRazmer
                // step applies the automatic size.
                if (on) {
                    note("автоматика размера: включена")
                    return@execute
                }
                avtoRazmer.sbros()
                // Without a sender the automaton is still reset, but no scale is pushed and
                // dovodkaStoit keeps its value.
                val s = videoSender ?: return@execute
                runCatching {
                    val p = s.parameters
                    p.encodings.forEach { it.scaleResolutionDownBy = 1.0 }
                    s.setParameters(p)
                }.onFailure {
                    // The return leaves dovodkaStoit at its previous value, matching what the
                    // sender still has.
                    note("автоматика: полный размер поставить не вышло: ${it.message}")
                    return@execute
                }
                // Records full size as applied so primenitRazmer and otpravka agree with the
                // sender.
                dovodkaStoit = 1.0
                note("автоматика размера: выключена — всегда полный размер")
            }
        }

    // Все решения о размере и покое выполняются в одной очереди.
    private val dovodkaPotok = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "dovodka").apply { isDaemon = true }
    }.apply {
        // With core-thread timeout the worker exits after 10 s idle and a new one starts with the
        // next task; removeOnCancelPolicy removes the cancelled periodic pokoy task from the queue
        // at once.
        setKeepAliveTime(10L, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
        removeOnCancelPolicy = true
    }

    // tishina comes from the Dovodka callback, pokoy from the outgoing bitrate measured in
    // pokoyRazbor; either one true counts as a still picture in primenitRazmer and pauses
    // avtoRazmerShag.
    @Volatile private var tishina = false
    @Volatile private var pokoy = false
    private var pokoyTikov = 0
    private var pokoyZadacha: ScheduledFuture<*>? = null
    // -1 marks that there is no previous sample, so the first pokoyRazbor after pokoyStart only
    // records the counter.
    private var pokoyBytes = -1L
    private var pokoyNs = 0L
    // Time the current pokoy began, used to measure how long it held.
    private var pokoySNs = 0L
    // Сколько тиков покоя нужно, чтобы признать картинку стоящей.
    private var pokoyNuzhno = POKOY_TIKOV

    // Volatile because stats callbacks write it while paraSeichas reads it from the caller's
    // thread.
    @Volatile private var poslednyayaPara: String? = null

    /** Записывает в журнал выбранную пару адресов, когда она меняется. */
    private fun proveritParu(report: RTCStatsReport) {
        // paraKandidatov gets a plain map from stats id to (type, members); a null result leaves
        // the last logged pair in place.
        val staty = report.statsMap.mapValues { (_, v) -> v.type to v.members }
        val para = paraKandidatov(staty) ?: return
        if (para != poslednyayaPara) {
            poslednyayaPara = para
            DiagLog.add("пара адресов: $para")
        }
    }

    fun paraSeichas(): String =
        poslednyayaPara ?: "ещё не выбрана"

    // currentThermalStatus exists only from API 29, hence the version check; any exception becomes
    // a "не спросить" label with its message.
    private fun termalno(): String = runCatching {
        val pm = context.getSystemService(PowerManager::class.java)!!
        if (Build.VERSION.SDK_INT < 29) "не спросить (старый Android)"
        else when (pm.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE -> "норма"
            PowerManager.THERMAL_STATUS_LIGHT -> "лёгкий"
            PowerManager.THERMAL_STATUS_MODERATE -> "⚠️ средний (частоты режутся)"
            PowerManager.THERMAL_STATUS_SEVERE -> "⚠️ сильный (частоты режутся)"
            PowerManager.THERMAL_STATUS_CRITICAL -> "🔴 критический"
            else -> "🔴 аварийный"
        }
    }.getOrElse { "не спросить: ${it.message}" }

    // Must run before start: it initializes WebRTC globally with the field trials, then builds the
    // audio module and the factory that start, podklyuchit and applyCodec rely on.
    fun init() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(webrtcFieldTrials).createInitializationOptions()
        )

        // Системный звук подкладывается в буфер записи вместо микрофона.
        val module = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setUseStereoInput(true)
            .setAudioBufferCallback { buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimestampNs ->
                systemAudio.ensure(sampleRate, channelCount)
                // Called for every recording buffer: ensure adapts systemAudio to the module's
                // rate and channel count, fill writes into the buffer in place, and the capture
                // timestamp is returned unchanged.
                systemAudio.fill(buffer)
                captureTimestampNs
            }
            .createAudioDeviceModule()
        zvukModul = module
        val options = PeerConnectionFactory.Options().apply {
            // Infix calls evaluate left to right, so this is (1 shl 3) or (1 shl 4) = 8 or 16 =
            // 24, a mask with bits 3 and 4 set; adapters of those types are ignored.
            networkIgnoreMask = 1 shl 3 or (1 shl 4)
            disableNetworkMonitor = true
        }

        // The factory is assembled from the audio module above and the lazy encoder factory, so
        // the encoder choice is fixed here at the latest.
        factory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setAudioDeviceModule(module)
            .setVideoEncoderFactory(kodirovshchiki)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    // Preconditions: init has run and permission is the screen capture consent intent. The
    // capturer must be initialized and started before startSystemAudio reads its projection, and
    // podklyuchit runs last, after capture has begun.
    fun start(
        permission: Intent,
        width: Int,
        height: Int,
        fps: Int,
        onSignal: (type: String, body: String) -> Unit
    ) {
        val projectionCallback = object : MediaProjection.Callback() {
            // Only logs; the capture objects and the connection are left as they are when the
            // system ends the projection.
            override fun onStop() {
                note("система прекратила съём экрана")
            }
        }
        val cap = ScreenCapturerAndroid(permission, projectionCallback)
        capturer = cap

        // Created as a screencast here; podklyuchit switches it to non-screencast when VP8 is
        // stored.
        val vs = factory.createVideoSource(/* isScreencast = */ true)
        source = vs

        val h = SurfaceTextureHelper.create("monolit-capture", egl.eglBaseContext)
        helper = h

        // Доводка стоящей картинки — только для VP8.
        var dovodka: Dovodka? = null
        // The codec name is compared with "VP8" ignoring case; for any other codec dovodka stays
        // null and pokoyStart and dovodkaRazmer are never reached.
        if (QualityStore.loadCodec(context).equals("VP8", true)) {
            // The callback value becomes tishina: true is logged as a standing screen, false as
            // motion; dovodkaRazmer queues the size change on dovodkaPotok.
            dovodka = Dovodka(h, vs.capturerObserver) { zastyl ->
                dovodkaRazmer(zastyl)
            }
            note("доводка стоящей картинки включена (VP8)")
        }
        // The observer below captures the local val, while stop clears only this field.
        this.dovodka = dovodka

        // avtoRazmerShag returns early when dovodka is null, so without the Dovodka path the
        // automaton only needs to be left in its reset state.
        if (dovodka == null) {
            avtoRazmer.sbros()
            avtoRazmer.vverhMozhno = false
        } else {
            avtoRazmer.polnyNaStart()
        }

        cap.initialize(h, context, object : CapturerObserver {
            // Wraps the source's observer so start and stop also drive the Dovodka and the pokoy
            // timer; the source is always notified, the extra work happens only when dovodka
            // exists.
            override fun onCapturerStarted(success: Boolean) {
                vs.capturerObserver.onCapturerStarted(success)
                if (success) {
                    // pokoyStart cancels any earlier periodic task first, so a repeated start
                    // callback does not schedule two.
                    dovodka?.start()
                    if (dovodka != null) pokoyStart()
                }
            }
            override fun onCapturerStopped() {
                dovodka?.stop()
                // Queued rather than called here because the pokoy fields are changed on
                // dovodkaPotok.
                if (dovodka != null) dovodkaPotok.execute { pokoyStop() }
                vs.capturerObserver.onCapturerStopped()
            }
            override fun onFrameCaptured(frame: VideoFrame) {
                // Counted before the Dovodka and the source see the frame, so stats measures what
                // the screen delivered, not what was encoded.
                syroeKadry.incrementAndGet()
                dovodka?.kadr(frame)
                vs.capturerObserver.onFrameCaptured(frame)
            }
        })

        cap.startCapture(width, height, fps)
        note("снимаю ${width}×${height}, $fps кадров")

        // startSystemAudio writes a note and returns if the projection field is still null at this
        // point.
        startSystemAudio(cap)
        // Creates the connection and sends the first offer through onSignal.
        podklyuchit(vs, onSignal)
    }

    /**
     * Пересоздаёт связь под новый формат съёмки, не трогая источник, захват и звук.
     *
     * @return false, если съёмка не идёт.
     */
    fun perestroitSvyaz(
        width: Int, height: Int, fps: Int,
        onSignal: (type: String, body: String) -> Unit
    ): Boolean {
        // Both fields must be set by start; otherwise nothing is torn down and false is returned.
        val vs = source ?: return false
        val cap = capturer ?: return false

        // A failed format change is only logged and the rebuild goes on.
        runCatching { cap.changeCaptureFormat(width, height, fps) }
            .onFailure { note("формат съёмки сменить не вышло: ${it.message}") }

        obnovitZerkalo(cap)

        // The periodic task is cancelled before the peer it polls is disposed; videoSender is
        // cleared so live setters do nothing until applyBitrate sets the new one.
        pokoyZadacha?.cancel(false)
        videoSender = null

        // Only the connection and the audio source are disposed; the audio module, capturer,
        // source and helper stay, so no new consent is needed.
        peer?.dispose()
        peer = null
        zvukIstochnik?.dispose()
        zvukIstochnik = null

        // Reset so the first stats call after the rebuild sees dt = 0 and reports zero rates
        // instead of deltas against the old connection's counters.
        lastAt = 0L
        lastSent = 0L
        lastEncoded = 0L
        lastEncodeSec = 0.0
        lastBytes = 0L
        lastAudioBytes = 0L

        // 0.0 forces the next size decision to be pushed to the new sender.
        dovodkaStoit = 0.0
        if (dovodka == null) avtoRazmer.sbros()
        else { avtoRazmer.polnyNaStart(); pokoyStart() }
        note("новая связь: ${width}×${height}, $fps кадров — съёмку и звук не трогаю")

        podklyuchit(vs, onSignal)
        // Re-applies the last tishina through the queue, since the new sender starts without that
        // decision.
        if (dovodka != null) dovodkaRazmer(tishina)
        return true
    }

    /**
     * Пересчитывает зеркало экрана под новый размер: на Android 13+ поверхность
     * виртуального дисплея снимается и через 200 мс возвращается.
     */
    private fun obnovitZerkalo(cap: ScreenCapturerAndroid) {
        // Below API 33 nothing is done.
        if (Build.VERSION.SDK_INT < 33) return
        val h = helper ?: return
        val handler = h.handler ?: return
        // Runs on the capture helper's thread, in order with frame delivery.
        handler.post {
            runCatching {
                // Приватное поле захватчика — через рефлексию.
                val vdField = ScreenCapturerAndroid::class.java.getDeclaredField("virtualDisplay")
                vdField.isAccessible = true
                val vd = vdField.get(cap) as? VirtualDisplay ?: return@runCatching
                val surf = vd.surface ?: return@runCatching
                vd.surface = null
                // Both steps run on the same handler 200 ms apart, and each failure is logged on
                // its own.
                handler.postDelayed({
                    runCatching {
                        vd.surface = surf
                        note("зеркало экрана пересчитано под новый размер")
                    }.onFailure { note("зеркало вернуть не вышло: ${it.message}") }
                }, 200L)
            }.onFailure { note("зеркало пересчитать не вышло: ${it.message}") }
        }
    }

    // True from start until stop, which clears both capturer and source.
    val syomkaIdyot: Boolean
        get() = source != null && capturer != null

    /** Создаёт связь с телевизором для данного источника и отправляет предложение. */
    private fun podklyuchit(vs: VideoSource, onSignal: (type: String, body: String) -> Unit) {
        // A new track on the same source each time, so a rebuild keeps the capture but gets a
        // fresh track.
        val vt = factory.createVideoTrack("screen", vs)

        // For VP8 the source is told it is not a screencast; otherwise it stays a screencast as
        // created in start. A throw from setIsScreencast is ignored.
        val vp8 = QualityStore.loadCodec(context).equals("VP8", true)
        runCatching { vs.setIsScreencast(!vp8) }
        if (vp8) note("VP8: режим «видео», не «экран» (сборка 49)")

        // create also stores the connection in peer; a null from the factory ends setup with no
        // offer sent.
        val pc = create(onSignal) ?: return

        // Video and audio share the stream id "monolit", so the receiver sees them as one stream.
        val s = pc.addTrack(vt, listOf("monolit"))
        // Audio is optional: any failure here is logged and the offer is still made with video
        // only.
        runCatching {
            // Обработка голоса для системного звука не нужна.
            val cm = MediaConstraints().apply {
                for (k in listOf("googEchoCancellation", "googNoiseSuppression", "googAutoGainControl"))
                    mandatory.add(MediaConstraints.KeyValuePair(k, "false"))
            }
            val audioSource = factory.createAudioSource(cm)
            zvukIstochnik = audioSource
            val audioTrack = factory.createAudioTrack("sound", audioSource)
            val sAudio = pc.addTrack(audioTrack, listOf("monolit"))
            applyAudioBitrate(sAudio)
            note("звуковая дорожка добавлена")
        }.onFailure { note("звук добавить не вышло: ${it.message}") }

        // Codec preferences must be set before createOffer so the offer lists the chosen codec
        // first.
        applyCodec(pc)
        // applyBitrate is what assigns videoSender, so the live setters work only from here on.
        applyBitrate(s)
        runCatching {
            // Example: a stored 8000 kbps gives cel = 8,000,000 bps and potolokKbps = 8000; the
            // note divides by 1,000,000 in integers, so 8500 kbps is logged as 8 Mbit.
            val cel = QualityStore.load(context).bitrateKbps * 1000
            potolokKbps = cel / 1000
            val pol = polBps(cel)
            val start = startBps(cel)
            pc.setBitrate(pol, start, cel)
            note("канал: старт ${start / 1_000_000} Мбит, пол ${pol / 1_000_000}, потолок ${cel / 1_000_000}")
        }.onFailure { note("границы потока задать не вышло: ${it.message}") }

        // Delegating to silent() means only onCreateSuccess is overridden; creation and set
        // failures still reach note.
        pc.createOffer(object : SdpObserver by silent() {
            override fun onCreateSuccess(desc: SessionDescription) {
                // The offer is rewritten for Opus first, then for video, and the same text is set
                // locally and sent, so both sides see one SDP.
                val sdp = forPicture(forMusic(desc.description))
                val n = SessionDescription(desc.type, sdp)
                pc.setLocalDescription(silent(), n)
                onSignal("offer", n.description)
                // Looks for any fmtp line mentioning stereo only to report whether forMusic's edit
                // reached the offer.
                val stereo = n.description.lines().firstOrNull { it.startsWith("a=fmtp:") && it.contains("stereo") }
                note("предложение отправлено; про звук: ${stereo ?: "просьбы о стерео НЕТ"}")
            }
        }, MediaConstraints())
    }

    /**
     * Переустанавливает связь на том же сеансе захвата: новое предложение
     * с ICE-restart, без нового согласия на съёмку.
     */
    fun perezapustitSvyaz(onSignal: (type: String, body: String) -> Unit): Result<Unit> = runCatching {
        // With no connection the result is still success, with only a note.
        val pc = peer
        if (pc == null) {
            note("переустанавливать нечего: связи нет")
            return@runCatching
        }
        // Bounds are refreshed from the stored quality; a failure here is dropped silently and the
        // restart continues.
        runCatching {
            val cel = QualityStore.load(context).bitrateKbps * 1000
            pc.setBitrate(polBps(cel), startBps(cel), cel)
        }
        applyBitrate(videoSender)

        // IceRestart gives the offer new ICE credentials, so candidate gathering starts over while
        // tracks, sender and capture stay.
        val cm = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }

        pc.createOffer(object : SdpObserver by silent() {
            override fun onCreateSuccess(desc: SessionDescription) {
                // Same rewriting as podklyuchit, so the restarted offer keeps the stereo and
                // bitrate hints.
                val sdp = forPicture(forMusic(desc.description))
                val n = SessionDescription(desc.type, sdp)
                pc.setLocalDescription(silent(), n)
                onSignal("offer", n.description)
                note("переустанавливаю связь, картинку и звук не трогаю")
            }
        }, cm)
    }.onFailure { note("переустановить связь не вышло: ${it.message}") }

    /** Ставит выбранный кодек первым в списке видеокодеков, FlexFEC — в конец. */
    private fun applyCodec(pc: PeerConnection): Result<Unit> = runCatching {
        val codec = QualityStore.loadCodec(context)
        // No video transceiver means nothing changes and the result is success.
        val t = pc.transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO } ?: return@runCatching
        val vse = kodirovshchiki.supportedCodecs
        // sortedByDescending on a Boolean puts true first and the sort is stable, so the matching
        // codec moves to the front and the rest keep the factory's order. Example: [VP8, VP9,
        // H264] with H264 stored gives [H264, VP8, VP9].
        val zakazany = vse.sortedByDescending { it.name.equals(codec, ignoreCase = true) }
        val caps = zakazany.map { c ->
            RtpCapabilities.CodecCapability().apply {
                name = c.name
                kind = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                // All video codecs here use the 90 kHz RTP clock.
                clockRate = 90000
                parameters = c.params
                mimeType = "video/" + c.name
            }
        }
        // The sender's flexfec-03 capability is appended after all media codecs; any error while
        // reading it simply leaves it out.
        val zashchita: List<RtpCapabilities.CodecCapability> =
            if (webrtcFieldTrials.contains("FlexFEC")) {
                runCatching {
                    factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs
                        .filter { it.name.equals("flexfec-03", true) }
                }.getOrElse { emptyList() }
            } else emptyList()
        t.setCodecPreferences(caps + zashchita)
        note("прошу кодек $codec (порядок: " +
                zakazany.joinToString { it.name } + ")" +
                if (zashchita.isNotEmpty()) " + защита FlexFEC" else "")
    }.onFailure { note("кодек выбрать не вышло: ${it.message}") }

    private fun applyBitrate(sender: RtpSender?): Result<Unit> = runCatching {
        // A null sender leaves everything untouched, videoSender included.
        if (sender == null) return@runCatching
        val prm = sender.parameters
        for (enc in prm.encodings) {
            // The stored quality is read for every encoding: the ceiling is bitrateKbps×1000, the
            // floor polBps of that, the frame ceiling the stored fps, and the scale whatever the
            // size automaton has applied.
            enc.maxBitrateBps = QualityStore.load(context).bitrateKbps * 1000
            enc.minBitrateBps = polBps(QualityStore.load(context).bitrateKbps * 1000)
            enc.maxFramerate = QualityStore.loadFps(context)
            enc.scaleResolutionDownBy = avtoRazmer.primenyon
        }
        // With the Dovodka path the encoder is told not to adapt under load; otherwise it keeps
        // resolution and gives up frame rate.
        prm.degradationPreference = if (dovodka != null)
            RtpParameters.DegradationPreference.DISABLED
        else
            RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
        sender.setParameters(prm)
        // Set only after setParameters returns without throwing.
        videoSender = sender
        // bitrateKbps / 1000 is integer division, so 8500 kbps prints as 8 Mbit.
        note("поток до ${QualityStore.load(context).bitrateKbps / 1000} Мбит, " +
            if (dovodka != null) "без уступок по нагрузке (слабый телефон)"
            else "чёткость важнее плавности")
    }.onFailure { note("поток задать не вышло: ${it.message}") }

    /** Меняет формат съёмки на ходу, без новой связи и нового согласия. */
    fun setCaptureLive(width: Int, height: Int, fps: Int): Result<Unit> = runCatching {
        val cap = capturer
        // No capturer: a note and a successful result.
        if (cap == null) {
            note("менять нечего: показ не идёт")
        } else {
            // Order: new capture format, mirror refresh for the new size, then the sender's frame
            // ceiling; a throw from changeCaptureFormat skips the rest.
            cap.changeCaptureFormat(width, height, fps)
            obnovitZerkalo(cap)
            setFramerateLive(fps)
            note("на ходу: ${width}×$height, $fps кадров")
        }
    }.onFailure { note("формат на ходу сменить не вышло: ${it.message}") }

    /** Потолок звуковой дорожки — 160 кбит. */
    private fun applyAudioBitrate(sender: RtpSender?): Result<Unit> =
        runCatching {
            // Applies to every encoding of the audio sender; a null sender is left alone.
            if (sender == null) return@runCatching
            val prm = sender.parameters
            for (enc in prm.encodings) enc.maxBitrateBps = 160_000
            sender.setParameters(prm)
            note("звук: потолок 160 кбит")
        }.onFailure { note("потолок звука назначить не вышло: ${it.message}") }

    /** Потолок кадров на лету — меняет maxFramerate исходящей видеодорожки. */
    fun setFramerateLive(fps: Int): Result<Unit> = runCatching<Unit> {
        // Without a sender nothing changes and no note is written.
        videoSender?.let { s ->
            val prm = s.parameters
            for (enc in prm.encodings) enc.maxFramerate = fps
            s.setParameters(prm)
            note("потолок кадров: $fps")
        }
    }.onFailure { note("кадры ограничить не вышло: ${it.message}") }

    fun setAudioDelay(ms: Int) {
        // Delay in milliseconds passed on to systemAudio.
        systemAudio.setDelayMs(ms)
        note("сдвиг звука: $ms мс")
    }

    /** Потолок потока на лету; при повышении подталкивает и стартовую оценку. */
    fun setBitrateLive(kbps: Int): Result<Unit> = runCatching {
        // The ceiling goes to every encoding, then to the connection, with the floor recomputed by
        // polBps for the new ceiling.
        videoSender?.let { s ->
            val prm = s.parameters
            for (enc in prm.encodings) enc.maxBitrateBps = kbps * 1000
            s.setParameters(prm)
            // Only a raise passes a start estimate; a lower or equal ceiling passes null, which
            // keeps the current estimate. Example: 6000 → 10000 kbps passes startBps(10,000,000);
            // 10000 → 6000 passes null.
            val ещё = kbps > potolokKbps
            potolokKbps = kbps
            peer?.setBitrate(polBps(kbps * 1000), if (ещё) startBps(kbps * 1000) else null, kbps * 1000)
            note("поток на лету: ${kbps / 1000} Мбит${if (ещё) " (подняли, толкаю оценку)" else ""}")
        }
    }

    /** Достаёт проекцию из захватчика и снимает с неё системный звук. */
    private fun startSystemAudio(screenCapturer: ScreenCapturerAndroid): Result<Unit> = runCatching {
        // Reads the capturer's private mediaProjection field by reflection; it is null until the
        // capturer has created its projection.
        val mpField = ScreenCapturerAndroid::class.java.getDeclaredField("mediaProjection")
        mpField.isAccessible = true
        val mp = mpField.get(screenCapturer) as? MediaProjection
        if (mp == null) {
            note("съём звука: проекция ещё не создана")
            return@runCatching
        }
        // systemAudio gets the projection to capture from; the audio module callback in init later
        // pulls its buffers.
        systemAudio.prepare(mp)
    }.onFailure { note("съём звука не вышел: ${it.message}") }

    /** Дописывает в предложение x-google-битрейты для основного видеокодека. */
    private fun forPicture(sdp: String): String {
        // The first H264 payload type wins; only without H264 is the first VP8, VP9 or AV1 entry
        // used, whatever the codec order in the offer.
        val pt = Regex("a=rtpmap:([0-9]+) H264/90000").find(sdp)?.groupValues?.get(1)
            ?: Regex("a=rtpmap:([0-9]+) (VP8|VP9|AV1)/90000").find(sdp)?.groupValues?.get(1)
            ?: return sdp
        // Value in kbps; a zero or negative stored bitrate falls back to 16000.
        val c = QualityStore.load(context).bitrateKbps.let { if (it > 0) it else 16000 }
        // Example: c = 8000 gives start 8000, min 8000×4/5 = 6400 and max 8000, all integer
        // arithmetic.
        val hvost = "x-google-start-bitrate=$c;x-google-min-bitrate=${c * 4 / 5};x-google-max-bitrate=$c"
        // The trailing space keeps payload 96 from matching 960, and "." stops at \r and \n, so
        // the appended tail lands before the line break.
        val pole = Regex("a=fmtp:$pt .*")
        return if (pole.containsMatchIn(sdp))
            // Строка fmtp уже есть — дописываем хвост
            sdp.replace(pole) { it.value + ";" + hvost }
        else
            // Строки нет — заводим её перед rtpmap
            sdp.replace("a=rtpmap:$pt ", "a=fmtp:$pt $hvost\r\na=rtpmap:$pt ")
    }

    /** Просит у Opus стерео, высокий битрейт и FEC. */
    private fun forMusic(sdp: String): String =
        Regex("a=rtpmap:([0-9]+) opus/48000").find(sdp)?.groupValues?.get(1)?.let { pt ->
            val hvost = "stereo=1;sprop-stereo=1;maxaveragebitrate=256000;maxplaybackrate=48000;useinbandfec=1"
            // Same matching rule as forPicture: an existing fmtp line gets the Opus parameters
            // appended, otherwise a new fmtp line is inserted right after the opus rtpmap line;
            // with no opus entry the SDP is returned unchanged.
            val pole = Regex("a=fmtp:$pt .*")
            if (pole.containsMatchIn(sdp))
                sdp.replace(pole) { it.value + ";" + hvost }
            else
                sdp.replace("a=rtpmap:$pt opus/48000", "a=rtpmap:$pt opus/48000\r\na=fmtp:$pt $hvost")
        } ?: sdp

    fun onAnswer(sdp: String) {
        // The answer is rewritten by Stereo.vOtvet before it is applied; the note shows the Opus
        // fmtp before and after that rewrite.
        val otvet = Stereo.vOtvet(sdp)
        peer?.setRemoteDescription(silent(),
            SessionDescription(SessionDescription.Type.ANSWER, otvet))
        note("телевизор ответил; про звук было: ${Stereo.opusFmtp(sdp)} → стало: ${Stereo.opusFmtp(otvet)}")
    }

    /** Кандидат телевизора в виде «индекс|mid|sdp». */
    fun onCandidate(body: String) {
        // Same layout that onIceCandidate sends: index, then mid, then the candidate line; fewer
        // than three parts is ignored.
        val parts = body.split('|')
        if (parts.size < 3) return
        note("адрес ТВ: ${parts[2]}")
        // A non-numeric index becomes 0; with no peer the candidate is dropped.
        peer?.addIceCandidate(
            IceCandidate(parts[1], parts[0].toIntOrNull() ?: 0, parts[2])
        )
    }

    private fun create(onSignal: (String, String) -> Unit): PeerConnection? {
        // No ICE servers are configured, so no STUN or TURN candidates are gathered; Unified Plan
        // provides the transceivers applyCodec reads.
        val rtc = PeerConnection.RTCConfiguration(
            emptyList<PeerConnection.IceServer>()
        ).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN }
        val pc = factory.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onSignalingChange(p: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(p: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(p: Boolean) {}
            override fun onIceGatheringChange(p: PeerConnection.IceGatheringState?) {}
            // Each local candidate is logged and sent as "index|mid|sdp", the layout onCandidate
            // parses.
            override fun onIceCandidate(c: IceCandidate) {
                note("мой адрес: ${c.sdp}")
                onSignal("candidate", "${c.sdpMLineIndex}|${c.sdpMid}|${c.sdp}")
            }
            override fun onIceCandidatesRemoved(p: Array<out IceCandidate>?) {}
            override fun onAddStream(p: MediaStream?) {}
            override fun onRemoveStream(p: MediaStream?) {}
            override fun onDataChannel(p: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                note("связь: $state")
                // FAILED calls onSvyazPropala(true), DISCONNECTED onSvyazPropala(false), CONNECTED
                // onSvyazVernulas; other states are only logged.
                when (state) {
                    PeerConnection.PeerConnectionState.FAILED -> onSvyazPropala(true)
                    PeerConnection.PeerConnectionState.DISCONNECTED -> onSvyazPropala(false)
                    PeerConnection.PeerConnectionState.CONNECTED -> onSvyazVernulas()
                    else -> {}
                }
            }
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        })
        // Stored before returning so onAnswer, onCandidate, stats and the pokoy task reach this
        // connection.
        peer = pc
        return pc
    }

    // ── авторазмер ──

    /** Уменьшает кадр, когда экран даёт мало кадров или процессорный кодек не успевает. */
    private fun avtoRazmerShag(ekran: Double, kodekMs: Double, w: Int, h: Int, fpsKodek: Double, cpu: Boolean) {
        // Gates: automatic mode on, Dovodka path active, picture not still; nastroit then runs on
        // every tick that passes them, before the frame-rate check.
        if (!avtomatika) return
        if (dovodka == null) return
        if (tishina || pokoy) return
        val nastroit = avtoRazmer.nastroit(w, h)
        // 10 fps or more from the screen resets the counter and goes straight on to apply naNiz;
        // below that, action needs a CPU-limited encoder above 60 ms per frame on two ticks in a
        // row. Example: 8 fps, cpu, 75 ms twice → the second tick applies; 8 fps with 40 ms resets
        // the counter.
        if (ekran >= 10.0) {
            neTyanetTikov = 0
        } else {
            // !(x > limit) is also true for NaN, so an unknown encode time counts as coping.
            if (!cpu || !(kodekMs > NE_TYANET_MS)) {
                neTyanetTikov = 0
                return
            }
            if (++neTyanetTikov < 2) return
        }
        val naNiz = avtoRazmer.naNiz()
        // Nothing is pushed when the value equals the applied one, unless nastroit reported a
        // change, which pushes the same value again.
        val d: Double? = if (naNiz == dovodkaStoit && !nastroit) null else naNiz
        if (nastroit) note("авторазмер: ступени ${avtoRazmer.opisanie()}")
        if (d == null) return
        val s = videoSender ?: return
        runCatching {
            val p = s.parameters
            p.encodings.forEach { it.scaleResolutionDownBy = d }
            s.setParameters(p)
        }.onFailure {
            note("авторазмер: поменять не вышло: ${it.message}")
            // Non-local return out of avtoRazmerShag, so the scale is neither recorded nor saved.
            return
        }
        dovodkaStoit = d
        // Saved after each successful change and read back when avtoRazmer is constructed.
        QualityStore.saveAvtoMasshtab(context, avtoRazmer.masshtab)
        if (!nastroit) note(avtoRazmer.poyasnenie)
    }

    /** Размер кадра, который реально уходит в сеть, с учётом масштаба. */
    private fun otpravka(w: Any, h: Any): String {
        // Sizes arrive from stats as Any; a non-number gives "?".
        val sw = (w as? Number)?.toDouble() ?: return "?"
        val sh = (h as? Number)?.toDouble() ?: return "?"
        // Divisor: 1.0 with automatic mode off, the applied scale when one is set, otherwise the
        // automaton's value. Example: 1080×2400 at scale 1.5 → 720×1600.
        val m = if (!avtomatika) 1.0
        else if (dovodkaStoit > 0.0) dovodkaStoit
        else avtoRazmer.primenyon
        return String.format("%d×%d", Math.round(sw / m), Math.round(sh / m))
    }

    private fun dovodkaRazmer(t: Boolean) {
        // Queued so tishina and the size change follow the same order as the pokoy decisions.
        dovodkaPotok.execute {
            tishina = t
            val s = if (t) "экран стоит — повторяю последний кадр"
            else "движение, повторов было ${dovodka?.povtorov ?: 0L}"
            primenitRazmer(s)
        }
    }

    /** Стоящая картинка — полный размер, движение — размер автомата. */
    private fun primenitRazmer(prichina: String) {
        // With automatic mode off nothing changes and no note is written.
        if (!avtomatika) return
        val stoit = tishina || pokoy
        // A scale of 1.0 or less means still and moving use the same size, so only the reason is
        // logged.
        if (avtoRazmer.primenyon <= 1.0) {
            note("доводка: $prichina")
            return
        }
        val s = videoSender ?: return
        // Example: primenyon 2.0 and applied 2.0; pokoy turns true → 1.0 is pushed; later motion →
        // 2.0 is pushed again; an unchanged value is skipped.
        val d = if (stoit) 1.0 else avtoRazmer.primenyon
        if (d == dovodkaStoit) return
        runCatching {
            val p = s.parameters
            p.encodings.forEach { it.scaleResolutionDownBy = d }
            s.setParameters(p)
        }.onFailure {
            note("доводка: размер поменять не вышло: ${it.message}")
            // Non-local return: dovodkaStoit keeps the value the sender still has.
            return
        }
        dovodkaStoit = d
        note(if (stoit) "доводка: $prichina — полный размер"
        else "доводка: $prichina — размер обратно ${avtoRazmer.razmer()}")
    }

    /** Раз в полсекунды меряет исходящий видеопоток, чтобы заметить покой. */
    private fun pokoyStart() {
        // Can be called again: the previous task is cancelled and every counter reset,
        // dovodkaStoit included, so the first decision afterwards is always pushed.
        pokoyZadacha?.cancel(false)
        pokoy = false
        pokoyTikov = 0
        pokoyBytes = -1L
        pokoyNuzhno = POKOY_TIKOV
        dovodkaStoit = 0.0
        pokoyZadacha = dovodkaPotok.scheduleWithFixedDelay({
            // The timed task only asks for stats; the callback runs on a WebRTC thread and hands
            // the sample back to dovodkaPotok. A null peer or a report without video bytes skips
            // that tick.
            peer?.getStats { report ->
                val v = report.statsMap.values.firstOrNull {
                    it.type == "outbound-rtp" && it.members["kind"] == "video"
                } ?: return@getStats
                val bytes = (v.members["bytesSent"] as? Number)?.toLong() ?: return@getStats
                // A CPU-limited encoder is passed along and ends pokoy at once in pokoyRazbor.
                val cpu = v.members["qualityLimitationReason"] == "cpu"
                val now = System.nanoTime()
                dovodkaPotok.execute { pokoyRazbor(bytes, cpu, now) }
            }
        }, POKOY_TIK_MS, POKOY_TIK_MS, TimeUnit.MILLISECONDS)
    }

    private fun pokoyRazbor(bytes: Long, cpu: Boolean, now: Long) {
        val byloBytes = pokoyBytes
        val byloNs = pokoyNs
        pokoyBytes = bytes
        pokoyNs = now
        // The first sample, a clock that did not advance, or a cleared Dovodka only store the
        // sample.
        if (byloBytes < 0L || now <= byloNs || dovodka == null) return
        // Example: 5,000 bytes in 0.5 s → 5000×8/0.5/1000 = 80 kbit/s, below 150, so the tick
        // counts as quiet.
        val kbit = (bytes - byloBytes) * 8.0 / ((now - byloNs) / 1e9) / 1000
        if (!pokoy) {
            // Any tick at or above 150 kbit/s restarts the run; pokoyNuzhno quiet ticks in a row,
            // 2 at first (1 s at 500 ms each), enter pokoy.
            pokoyTikov = if (kbit < POKOY_DO_KBIT) pokoyTikov + 1 else 0
            if (pokoyTikov >= pokoyNuzhno) {
                pokoy = true
                pokoySNs = now
                pokoyTikov = 0
                primenitRazmer(String.format("поток %.0f кбит/с — картинка стоит", kbit))
            }
        } else {
            val derzhalsya = (now - pokoySNs) / 1_000_000L
            // && binds tighter than ||: a CPU limit ends pokoy at once; otherwise pokoy must have
            // lasted over 2.5 s and the rate exceed 600 kbit/s, so rates between 150 and 600 keep
            // the current state.
            if (cpu || derzhalsya > POKOY_FORA_MS && kbit > DVIZHENIE_OT_KBIT) {
                pokoy = false
                // Короткий покой — в следующий раз нужно вдвое больше тиков.
                pokoyNuzhno = if (derzhalsya < POKOY_KOROTKIY_MS)
                    (pokoyNuzhno * 2).coerceAtMost(POKOY_TIKOV_MAX) else POKOY_TIKOV
                val s = if (cpu) "процессор не успевает"
                else String.format("поток %.0f кбит/с — движение", kbit)
                // Example: repeated pokoy of 4 s moves pokoyNuzhno 2 → 4 → 8 → 16 → 20 at most; a
                // pokoy of 10 s or more sets it back to 2.
                primenitRazmer("$s (покой держался ${derzhalsya / 1000} с)")
            }
        }
    }

    private fun pokoyStop() {
        pokoyZadacha?.cancel(false)
        pokoyZadacha = null
        // Clearing both flags makes primenitRazmer and avtoRazmerShag treat the picture as moving
        // on their next run.
        pokoy = false
        tishina = false
    }

    private fun avtoKadryShag(ekran: Double, kodek: Double, seychasMs: Long) {
        // Skipped entirely when the FPS knob is set by hand.
        if (QualityStore.isManual(context, QualityStore.Knob.FPS)) return
        // Uses the last automatic ceiling, or the stored fps before one exists; shag returns null
        // when nothing should change.
        val potolok = if (avtoPotolok <= 0) QualityStore.loadFps(context) else avtoPotolok
        val novy = avtoKadry.shag(ekran, kodek, potolok, seychasMs) ?: return
        avtoPotolok = novy
        setFramerateLive(novy)
        note(avtoKadry.poyasnenie)
    }

    /** Сводка по отправке одной строкой; заодно кормит автоматы кадров и размера. */
    fun stats(onReady: (String) -> Unit) {
        // Each call advances the last* counters, so rates cover the time since the previous call;
        // the callback runs on a WebRTC thread and feeds the automata from there.
        peer?.getStats { report ->
            proveritParu(report)
            val v = report.statsMap.values.firstOrNull {
                it.type == "outbound-rtp" && it.members["kind"] == "video"
            }
            if (v == null) {
                onReady("отправки пока нет")
                return@getStats
            }
            val m = v.members
            val seychas = System.currentTimeMillis()
            val sent = (m["framesSent"] as? Number)?.toLong() ?: 0L
            val bytes = (m["bytesSent"] as? Number)?.toLong() ?: 0L
            val encoded = (m["framesEncoded"] as? Number)?.toLong() ?: 0L
            val encodeSec = (m["totalEncodeTime"] as? Number)?.toDouble() ?: 0.0
            // The first call after start or a rebuild has lastAt = 0, giving dt = 0 and all rates
            // 0. Example: framesSent 300 → 330 over 1.5 s → 20 fps.
            val dt = if (lastAt == 0L) 0.0 else (seychas - lastAt) / 1000.0
            val fpsSet = if (dt > 0.0) (sent - lastSent) / dt else 0.0
            val fpsKodek = if (dt > 0.0) (encoded - lastEncoded) / dt else 0.0
            val mbit = if (dt > 0.0) 8 * (bytes - lastBytes) / dt / 1_000_000 else 0.0
            // coerceAtLeast(1) avoids dividing by zero. Example: 0.5 s of encode time over 25 new
            // frames → 20 ms; negative, infinite or NaN values become 0.
            var msNaKadr = (encodeSec - lastEncodeSec) * 1000 / (encoded - lastEncoded).coerceAtLeast(1L)
            if (msNaKadr.isInfinite() || msNaKadr.isNaN() || !(msNaKadr > 0.0)) msNaKadr = 0.0
            lastSent = sent
            lastBytes = bytes
            lastAt = seychas
            lastEncoded = encoded
            lastEncodeSec = encodeSec

            // codecId points to a separate codec entry in the same report that holds mimeType and
            // the fmtp line.
            val codec = (m["codecId"] as? String)?.let { report.statsMap[it] }?.members
            val mime = codec?.get("mimeType") ?: "?"
            val fmtp = codec?.get("sdpFmtpLine") as? String
            // The first two hex digits of profile-level-id are the H.264 profile_idc: 42 Baseline,
            // 4d Main, 64 High; anything else is shown raw.
            val profil = fmtp
                ?.let { Regex("profile-level-id=([0-9a-fA-F]{6})").find(it)?.groupValues?.get(1) }
                ?.let { id ->
                    when (id.take(2).lowercase()) {
                        "42" -> "Baseline ($id)"
                        "4d" -> "Main ($id)"
                        "64" -> "High ($id)"
                        else -> id
                    }
                } ?: "?"

            val zvuk = report.statsMap.values.firstOrNull {
                it.type == "outbound-rtp" && it.members["kind"] == "audio"
            }
            val zvukBytes = (zvuk?.members?.get("bytesSent") as? Number)?.toLong() ?: 0L
            val kanaly = (zvuk?.members?.get("codecId") as? String)
                ?.let { report.statsMap[it] }?.members?.get("channels")
            val uroven = report.statsMap.values.firstOrNull {
                it.type == "media-source" && it.members["kind"] == "audio"
            }?.members?.get("audioLevel") as? Number

            val istochnik = report.statsMap.values.firstOrNull {
                it.type == "media-source" && it.members["kind"] == "video"
            }?.members
            // The source size is preferred, then the encoded frame size, then "?".
            val shir: Any = istochnik?.get("width") ?: m["frameWidth"] ?: "?"
            val vys: Any = istochnik?.get("height") ?: m["frameHeight"] ?: "?"
            val kadrov = (istochnik?.get("frames") as? Number)?.toLong() ?: 0L
            // Reported framesPerSecond is preferred; otherwise frames counted since the last call,
            // which needs a previous nonzero count.
            val fpsEkran = (istochnik?.get("framesPerSecond") as? Number)?.toDouble()
                ?: if (dt > 0.0 && lastCaptured > 0L) (kadrov - lastCaptured) / dt else 0.0
            lastCaptured = kadrov

            // Кадры, пришедшие от захватчика экрана до кодека.
            val syrye = syroeKadry.get()
            // Both automata get this raw capture rate, not the encoder's; it is 0 while lastSyrye
            // is still 0.
            val fpsSyrye = if (dt > 0.0 && lastSyrye > 0L) (syrye - lastSyrye) / dt else 0.0
            lastSyrye = syrye
            avtoKadryShag(fpsSyrye, fpsKodek, seychas)
            avtoRazmerShag(
                fpsSyrye, msNaKadr,
                (shir as? Number)?.toInt() ?: 0, (vys as? Number)?.toInt() ?: 0,
                fpsKodek, m["qualityLimitationReason"] == "cpu"
            )

            // Example: 20,000 bytes over 1 s → 20000×8/1/1000 = 160 kbit/s.
            val zvukKbit = if (dt > 0.0) (zvukBytes - lastAudioBytes) * 8 / dt / 1000 else 0.0
            lastAudioBytes = zvukBytes

            val tel = String.format(
                "телефон: экран %.1f → кодек %.1f → сеть %.1f кадров/с (кодек %.0f мс/кадр), поток %.1f Мбит, кодек %s профиль %s, ",
                fpsEkran, fpsKodek, fpsSet, msNaKadr, mbit, mime, profil
            )
            val ogranichenie = m["qualityLimitationReason"]
            val kodirovshchik = m["encoderImplementation"] ?: "?"
            // Only an explicit true is shown as the chip; anything else, including a missing
            // value, is flagged as processor.
            val chip = if (m["powerEfficientEncoder"] == true) " (чип)" else " (⚠️ ПРОЦЕССОР)"
            val otpr = otpravka(shir, vys)
            val zvukStr = String.format(
                "звук %.0f кбит, каналов %s, уровень %.4f",
                zvukKbit, kanaly?.toString() ?: "?", uroven?.toDouble() ?: -1.0
            )
            // The line also carries systemAudio's underrun count and ring fill, and the postoyanny
            // repeat count, 0 when there is none.
            onReady(tel + "качество жмёт: $ogranichenie, сжимает $kodirovshchik$chip" +
                ", картинка ${shir}×$vys, отправка $otpr, $zvukStr" +
                ", недоборов ${systemAudio.underruns}, кольцо ${systemAudio.ringFill()}%" +
                ", досыл ${postoyanny?.povtorov ?: 0L}")
        }
    }

    fun dumpStats() {
        peer?.getStats { report ->
            val tipy = setOf("outbound-rtp", "media-source", "track")
            val bloki = report.statsMap.values.filter { it.type in tipy }
            if (bloki.isEmpty()) { note("сырая статистика: пусто"); return@getStats }
            bloki.forEach { s ->
                note("сырая [${s.type}] " +
                    s.members.entries.joinToString(", ") { "${it.key}=${it.value}" })
            }
        }
    }

    fun stop() {
        // Teardown order: system audio and capture first, then capturer, source and helper, the
        // connection, the audio source, the factory, the audio module and finally the EGL context
        // the others were built on; stopCapture, factory, module and EGL failures are caught.
        systemAudio.zakryt()
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        source?.dispose(); source = null
        helper?.dispose(); helper = null
        // Clearing dovodka before queuing pokoyStop makes any sample still waiting for pokoyRazbor
        // return early.
        dovodka = null
        dovodkaPotok.execute { pokoyStop() }
        peer?.dispose()
        peer = null
        zvukIstochnik?.dispose()
        zvukIstochnik = null

        if (::factory.isInitialized) {
            runCatching { factory.dispose() }.onFailure {
                note("фабрику закрыть не вышло: ${it.message}")
            }
        }
        runCatching { zvukModul?.release() }
        zvukModul = null
        runCatching { egl.release() }
        note("съёмка остановлена")
    }

    // Observer for calls whose result is not needed: success is ignored, failures are logged; the
    // offer observers delegate to it.
    private fun silent() = object : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) { note("не создалось описание: $error") }
        override fun onSetFailure(error: String?) { note("не принялось описание: $error") }
    }

    private companion object PokoyPorogi {
        // Кодек считается не успевающим, если тратит на кадр больше этого.
        const val NE_TYANET_MS = 60.0
        // Ниже этого поток считается покоем.
        const val POKOY_DO_KBIT = 150.0
        // Сколько тиков покоя нужно сначала.
        const val POKOY_TIKOV = 2
        /**
         * Upper bound for the doubled tick count: 20 ticks, 10 s at the interval below.
         */
        const val POKOY_TIKOV_MAX = 20
        /**
         * Period of the pokoy stats poll, used as both the first delay and the fixed delay.
         */
        const val POKOY_TIK_MS = 500L
        // Раньше этого из покоя по движению не выходим.
        const val POKOY_FORA_MS = 2500L
        // Покой короче этого удваивает число нужных тиков.
        const val POKOY_KOROTKIY_MS = 10_000L
        // Выше этого поток считается движением.
        const val DVIZHENIE_OT_KBIT = 600.0
    }
}
