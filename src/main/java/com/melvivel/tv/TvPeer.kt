/*
 * Receives the video and audio a phone offers over WebRTC, shows the picture in a
 * SurfaceViewRenderer sized to the frame, and collects reception statistics. The expected order is
 * sobratFabriku, then privyazatSloy, then signalling through onOffer and onCandidate; an offer
 * that arrives before privyazatSloy has run is held and replayed at its end. Each offer replaces
 * the previous connection through create, and video frames reach the renderer through priderzhka
 * rather than directly. The companion keeps the most recently constructed instance so other code
 * can reach it without a reference. The three stats methods each keep their own counters from the
 * previous sample.
 */
package com.melvivel.tv

import android.content.Context
import android.media.AudioAttributes
import android.view.View
import android.widget.FrameLayout
import com.melvivel.shared.DiagLog
import com.melvivel.shared.Stereo
import com.melvivel.shared.paraKandidatov
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoTrack
import org.webrtc.MelvivelRaspakovshchik
import org.webrtc.WrappedVideoDecoderFactory
import org.webrtc.audio.JavaAudioDeviceModule
import kotlin.math.min

/**
 * WebRTC-сторона экрана. Принимает картинку и звук и показывает в SurfaceViewRenderer.
 */
class TvPeer(private val context: Context, private val view: SurfaceViewRenderer, private val note: (String) -> Unit) {

    /**
     * Created in sobratFabriku; vybratRaspakovshchik, the encoder factory and privyazatSloy all
     * read its context, so sobratFabriku must run first or the lateinit access throws.
     */
    private lateinit var egl: EglBase
    /**
     * Set only in sobratFabriku and read by create for every new connection.
     */
    private lateinit var factory: PeerConnectionFactory
    /**
     * Current connection, replaced by create on each offer and cleared by zakryt; while it is
     * null, onCandidate drops candidates and the stats methods do not produce numbers.
     */
    private var peer: PeerConnection? = null
    /**
     * Becomes true at the end of privyazatSloy; until then onOffer parks the offer instead of
     * building a connection.
     */
    @Volatile private var gotov = false
    /** Если телефон прислал предложение до того, как поднялась связка, держим тут. */
    private var otlozhennoePredlozhenie: Pair<String, (String, String) -> Unit>? = null

    companion object {
        /**
         * Set to each new instance in init, so with several TvPeer objects the companion functions
         * act on the last one constructed; while it is null they do nothing, except
         * syryeCifryZhivogo, which still answers.
         */
        @Volatile private var zhivoy: TvPeer? = null

        /**
         * Forwards to syryeCifry of the live instance; with none, the callback still receives a
         * text reply instead of never being called.
         */
        fun syryeCifryZhivogo(onReady: (String) -> Unit) {
            val p = zhivoy ?: return onReady("приёмник ещё не поднят")
            p.syryeCifry(onReady)
        }

        /** На лету переключает растянуть/целиком у живого приёма. */
        fun rezhimPokaza(rastyanut: Boolean) { zhivoy?.setRastyanut(rastyanut) }

        /** Закрывает связку живого приёма. */
        fun otpustit() { zhivoy?.zakryt() }

        /** Меняет задержку показа кадра на лету, не трогая связку. */
        fun zaderzhkaPokaza(ms: Int) {
            // Only the delay field changes; the connection and renderer are untouched. With no
            // live instance the assignment is skipped but the log line is still written.
            zhivoy?.priderzhka?.zaderzhkaMs = ms
            DiagLog.add("задержка картинки: $ms мс")
        }
    }

    init {
        // The instance is published here, before later property initialisers such as priderzhka
        // have run.
        zhivoy = this
    }

    /** Счётчик замеров: сверка звука с картинкой идёт раз в два замера. */
    private var sinkhronSchyot = 0

    /** Придержка кадров: стоит между видеодорожкой и рендерером. */
    internal val priderzhka = PriderzhkaKadrov(view)

    /**
     * Creates the EGL context, initialises WebRTC globally, then builds the factory that create
     * uses for every connection; the elapsed time is reported through note.
     */
    fun sobratFabriku() {
        val t0 = System.currentTimeMillis()
        // Created first because the decoder factory chosen below and the encoder factory both need
        // its context.
        egl = EglBase.create()

        val polevye = ""
        // Global initialisation has to happen before PeerConnectionFactory.builder is used below.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(polevye)
                .createInitializationOptions(),
        )

        if (polevye.isNotBlank()) note(
            "полевые испытания WebRTC: $polevye",
        )

        // Приём: телефон → ТВ (изображение + звук).
        val audioModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false)
            .setUseStereoOutput(true)
            // Звук как у медиа, а не как у звонка.
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .createAudioDeviceModule()

        // Factory-wide options, applied to every connection this factory creates.
        val conFabriki = PeerConnectionFactory.Options()
        conFabriki.networkIgnoreMask = 0b11000 // 8 — VPN, 16 — loopback: для связки не берём
        // Audio goes through the module built above, video decoding through the factory picked by
        // vybratRaspakovshchik.
        factory = PeerConnectionFactory.builder()
            .setOptions(conFabriki)
            .setAudioDeviceModule(audioModule)
            .setVideoDecoderFactory(vybratRaspakovshchik())
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .createPeerConnectionFactory()
        note("связка WebRTC собрана за ${System.currentTimeMillis() - t0} мс")
    }

    /** Последний размер кадра и поворот — чтобы перерисовать слой без нового кадра. */
    private var poslednyKadr: Pair<Int, Int>? = null
    private var poslednyPovorot = 0

    /**
     * Binds the renderer to the EGL context and installs the size listener. Its last steps mark
     * the peer ready and replay an offer that arrived early, so that offer is answered only at
     * this point.
     */
    fun privyazatSloy() {
        val slushay = object : RendererCommon.RendererEvents {
            // Called by the renderer when the frame size or rotation changes; it stores both for
            // later replays and posts the layout work to the view's UI thread, where layout params
            // may be changed.
            override fun onFrameResolutionChanged(kadrW: Int, kadrH: Int, povorot: Int) {
                poslednyKadr = kadrW to kadrH
                poslednyPovorot = povorot
                view.post {
                    val roditel = view.parent as? android.view.View ?: return@post
                    // If the parent has not been measured yet, this pass is skipped;
                    // perepodognatSloy later replays the stored size.
                    val oW = roditel.width.takeIf { it > 0 } ?: return@post
                    val oH = roditel.height.takeIf { it > 0 } ?: return@post
                    // Rotations of 90 or 270 swap width and height: a 720×1280 frame with rotation
                    // 90 is laid out as 1280×720.
                    val poved = povorot % 180
                    val kW = if (poved == 0) kadrW else kadrH
                    val kH = if (poved == 0) kadrH else kadrW
                    if (kW <= 0 || kH <= 0) return@post
                    // Целиком — влезает в экран целиком, растянуть — растягивает и режет края.
                    val (sW, sH) = if (rastyanut) {
                        // Fill mode takes the parent's full size. Fit mode scales by the smaller
                        // ratio: a 1280×720 frame in a 1920×1200 parent gives min(1.5, 1.667) =
                        // 1.5 and a 1920×1080 layer, centred with bands above and below.
                        oW to oH
                    } else min(oW.toFloat() / kW, oH.toFloat() / kH).let {
                        (kW * it).toInt() to (kH * it).toInt()
                    }
                    // Both the matching-orientation and mismatching-orientation slots get the same
                    // type, so the chosen mode applies either way.
                    view.setScalingType(
                        if (rastyanut) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        else RendererCommon.ScalingType.SCALE_ASPECT_FIT,
                        if (rastyanut) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        else RendererCommon.ScalingType.SCALE_ASPECT_FIT,
                    )
                    // The view itself is resized to the computed layer and centred within its
                    // parent.
                    view.layoutParams = FrameLayout.LayoutParams(sW, sH).apply {
                        gravity = android.view.Gravity.CENTER
                    }
                    // Строка в лог на каждую смену размера кадра.
                    DiagLog.add("кадр ${kW}×${kH} ${if (rastyanut) "растянут (края режет рисовалка)" else "вписан"} в экран ${oW}×${oH}, слой ${sW}×$sH")
                }
            }
            // Nothing is done on the first rendered frame.
            override fun onFirstFrameRendered() {}
        }
        // Kept so setRastyanut and perepodognatSloy can replay the last frame size through the
        // same listener without waiting for a new frame.
        rendererEvents = slushay
        view.init(egl.eglBaseContext, slushay)
        // Fit is the starting scaling; the listener then sets it on every size change according to
        // rastyanut.
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        view.setEnableHardwareScaler(false)
        // Set before the replay below so that onOffer passes its readiness check.
        gotov = true
        note("WebRTC поднят, жду телефон")
        // Only the latest early offer exists, because each one overwrites the previous; it is
        // cleared before onOffer runs so it cannot be handled twice.
        otlozhennoePredlozhenie?.let { (sdp, otvet) ->
            otlozhennoePredlozhenie = null
            note("разбираю придержанное предложение телефона")
            onOffer(sdp, otvet)
        }
    }

    /** Последняя выбранная пара адресов. */
    @Volatile private var poslednyayaPara: String? = null

    /** Читаемая подсказка о текущей паре адресов. */
    fun paraSeichas(): String = poslednyayaPara ?: "ещё не выбрана"

    /** Пишет пару адресов в лог только при её смене. */
    private fun proveritParu(report: RTCStatsReport) {
        // Each stats entry is reduced to its type and member map, the form paraKandidatov takes; a
        // null result leaves the stored pair as it was.
        val pervobytno = report.statsMap.mapValues { it.value.type to it.value.members }
        val tek = paraKandidatov(pervobytno) ?: return
        // Logs only on change, so repeated samples with the same pair add nothing to the log.
        if (tek != poslednyayaPara) {
            poslednyayaPara = tek
            DiagLog.add("пара адресов: $tek")
        }
    }

    /**
     * Подогнать слой под последний кадр: дважды, через 600 и 1800 мс,
     * с повторной раскладкой.
     */
    fun perepodognatSloy() {
        // The same runnable runs twice; each run replays the stored frame size and requests
        // layout. Before the first frame it does nothing, and exceptions are reported through note
        // instead of propagating on the UI thread.
        val raz = Runnable {
            try {
                val kadr = poslednyKadr ?: return@Runnable
                rendererEvents?.onFrameResolutionChanged(kadr.first, kadr.second, poslednyPovorot)
                view.requestLayout()
            } catch (e: Throwable) {
                note("слой подогнать не вышло: ${e.message}")
            }
        }
        view.postDelayed(raz, 600L)
        view.postDelayed(raz, 1800L)
    }

    /**
     * Returns a Result; if setMirror throws, the failure is captured and no note is sent.
     */
    fun setMirrored(on: Boolean) = runCatching {
        view.setMirror(on); note(if (on) "зеркало включено" else "зеркало выключено")
    }

    /** Закрывает связь и отпускает показ. */
    private fun zakryt() {
        // Each step is wrapped separately, so a failure stopping priderzhka or disposing the
        // connection still lets peer be cleared and the note be sent.
        runCatching { priderzhka.stop() }
        // Disposed, not only closed: create finds peer null later and could not dispose it then.
        runCatching { peer?.dispose() }
        peer = null
        note("связь: CLOSED (показ отпущен)")
    }

    /** Счётчики входа от прошлого замера — чтобы считать кадры и потерю за окно, а не за всё время. */
    private var lastDecoded = 0L
    /**
     * These three counters belong to stats only; statsNumbers keeps its own set, so calling both
     * does not shorten each other's window.
     */
    private var lastLost = 0L
    private var lastAt = 0L

    /** Последний записанный в лог распаковщик и когда его писали. */
    private var proshlyyKlyuch = ""
    /**
     * Time of the last decoder log line in ms, compared against the 30 s repeat interval.
     */
    private var pisalRaspakovku = 0L

    /** Опорные кадры и запросы опорных на прошлом замере. */
    private var proshloOpornyh = 0L
    /**
     * Last logged key-frame and key-frame request counts; a change in either triggers a log line
     * with the deltas.
     */
    private var proshloProsili = 0L

    /** Звуковые провалы на прошлом замере. */
    private var lastConcealment = 0L

    /** Счётчики прошлого замера для statsNumbers. */
    private var lastNumbersDecoded = 0L
    private var lastNumbersLost = 0L
    /**
     * While this is zero there is no earlier sample, so the first statsNumbers call reports 0 fps.
     */
    private var lastNumbersAt = 0L

    /** Выбирает фабрику распаковщиков видео для приёма. */
    private fun vybratRaspakovshchik(): VideoDecoderFactory {
        // The when picks the wrapped factory only for obychnyy; any other value builds
        // MelvivelRaspakovshchik, whose third and fourth arguments are true for malaya-zaderzhka
        // and yavnyy respectively.
        val tip = "yavnyy"
        note("ТВ 47: распаковщик «$tip», High нет, VPN для связки закрыт")
        return when (tip) {
            "obychnyy" -> WrappedVideoDecoderFactory(egl.eglBaseContext)
            else -> MelvivelRaspakovshchik(
                egl.eglBaseContext,
                false,
                tip == "malaya-zaderzhka",
                tip == "yavnyy",
                MelvivelRaspakovshchik.Zametka { s -> DiagLog.add(s!!) },
            )
        }
    }

    /**
     * The flow is: set the phone's offer as remote, create an answer, edit it with Stereo.vOtvet,
     * set it as local and send it through reply; candidates produced by the new connection also
     * leave through the same reply.
     */
    fun onOffer(sdp: String, reply: (type: String, body: String) -> Unit) {
        if (!gotov) {
            otlozhennoePredlozhenie = sdp to reply
            note("предложение пришло раньше, чем поднялась связка — придержал")
            return
        }
        // The hold-back stage is stopped before the connection is replaced.
        priderzhka.stop()
        // If the factory returns no connection, the offer is dropped without an answer.
        val p = create(reply) ?: return
        // Each observer delegates to silent(), so a failed step only produces a note and the chain
        // stops there.
        p.setRemoteDescription(object : SdpObserver by silent() {
            override fun onSetSuccess() {
                p.createAnswer(object : SdpObserver by silent() {
                    override fun onCreateSuccess(answer: SessionDescription) {
                        // Ответ правим под звук и его же отдаём телефону.
                        val otvet = Stereo.vOtvet(answer.description)
                        // The edited text is both set locally and sent, so both sides work from
                        // the same answer.
                        p.setLocalDescription(silent(), SessionDescription(answer.type, otvet))
                        reply("answer", otvet)
                        note("ответил телефону; про звук: ${Stereo.opusFmtp(otvet)}")
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /**
     * Expects "mLineIndex|mid|sdp", the format create sends. Fewer than three parts drops the
     * candidate, a non-numeric index becomes 0, and with no connection the candidate is lost.
     */
    fun onCandidate(body: String) {
        val p = body.split('|')
        if (p.size < 3) return
        peer?.addIceCandidate(IceCandidate(p[1], p[0].toIntOrNull() ?: 0, p[2]))
    }

    /** Создаёт новую связь взамен прежней. */
    private fun create(reply: (String, String) -> Unit): PeerConnection? {
        // The previous connection is disposed first, so at most one exists at a time.
        peer?.dispose()
        // No STUN or TURN servers are configured, so candidates come only from the device's own
        // interfaces, minus those excluded by networkIgnoreMask.
        val cfg = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val p: PeerConnection? = factory.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                // Encoded in the same pipe-separated form that onCandidate parses.
                reply("candidate", "${c.sdpMLineIndex}|${c.sdpMid}|${c.sdp}")
            }
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                when (val t = receiver.track()) {
                    // Кадр не в рендерер впрямую, а через придержку.
                    is VideoTrack -> { t.addSink(priderzhka); note("картинка пошла") }
                    is AudioTrack -> { t.setEnabled(true); runCatching { t.setVolume(1.0) }; note("звук пошёл") }
                }
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                note("связь: $newState")
            }
            // The remaining callbacks are ignored; only track arrival and connection state matter
            // here.
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        })
        peer = p
        return p
    }

    /**
     * Observer that only reports failures through note; onOffer delegates to it with `by` and
     * overrides just the success callback it needs.
     */
    internal fun silent() = object : SdpObserver {
        override fun onCreateFailure(e: String?) { note("не удалось создать описание: $e") }
        override fun onSetFailure(e: String?) { note("не удалось принять описание: $e") }
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
    }

    /**
     * Set in privyazatSloy; until then replays from setRastyanut and perepodognatSloy do nothing.
     */
    private var rendererEvents: RendererCommon.RendererEvents? = null

    /**
     * На лету: растянуть кадр на весь экран или показывать целиком.
     * Кроме смены режима перерисовывает последний кадр тем же путём, что и рисовалка при смене размера,
     * иначе новый режим был бы виден только со следующего кадра.
     */
    @Volatile private var rastyanut: Boolean = false
    /**
     * Returns a Result; the same value as now skips both the note and the redraw.
     */
    fun setRastyanut(on: Boolean) = runCatching {
        if (rastyanut == on) return@runCatching
        rastyanut = on
        note("показ: ${if (on) "растянуть на весь экран" else "показывать целиком"}")
        // Перерисовать последний кадр в новом режиме.
        poslednyKadr?.let { rendererEvents?.onFrameResolutionChanged(it.first, it.second, poslednyPovorot) }
    }

    /**
     * Числа приёма за окно между замерами: кадры в секунду, потери, разброс, буфер,
     * замирания и звуковые провалы. Попутно пишет в лог пару адресов, сверку звука,
     * опорные кадры и распаковщик.
     */
    fun statsNumbers(onReady: (fps: Double, poteryano: Long, jitterMs: Int, bufferMs: Int, zamiraniy: Int, provaly: Int) -> Unit) {
        // With no connection, or below with no video inbound-rtp entry, onReady is never called.
        val p = peer ?: return
        p.getStats { report ->
            // Пара адресов — в лог только при смене.
            proveritParu(report)
            val inb = report.statsMap.values.firstOrNull {
                it.type == "inbound-rtp" && it.members["kind"] == "video"
            } ?: return@getStats
            val m = inb.members
            val sejchas = System.currentTimeMillis()
            val dekodirovano = (m["framesDecoded"] as? Number)?.toLong() ?: 0L
            val poteryano = (m["packetsLost"] as? Number)?.toLong() ?: 0L
            // Rate over the window: 600 frames decoded earlier and 900 now, 10 s apart, give (900
            // − 600) / 10 = 30 fps.
            val proshloMs = if (lastNumbersAt == 0L) 0.0 else (sejchas - lastNumbersAt) / 1000.0
            val fps = if (proshloMs > 0) (dekodirovano - lastNumbersDecoded) / proshloMs else 0.0
            val poterya = poteryano - lastNumbersLost
            lastNumbersDecoded = dekodirovano
            lastNumbersLost = poteryano
            lastNumbersAt = sejchas
            // Среднее ожидание кадра в буфере разброса.
            val buferZaderzhka = (m["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
            val kolichestva = (m["jitterBufferEmittedCount"] as? Number)?.toDouble() ?: 1.0
            // jitterBufferDelay is cumulative seconds, so 12.0 s over 400 emitted frames gives a
            // 30 ms average. A missing count defaults to 1; a zero count gives 0.
            val bufferMs = if (kolichestva > 0) (buferZaderzhka / kolichestva * 1000).toInt() else 0
            // Jitter arrives in seconds: 0.004 becomes 4 ms.
            val jitterMs = ((m["jitter"] as? Number)?.toDouble() ?: 0.0).let { (it * 1000).toInt() }
            // freezeCount is the running total, not a per-window figure.
            val zamiraniy = (m["freezeCount"] as? Number)?.toInt() ?: 0

            // Раз в два замера — сверка губ: разница времени показа картинки и звука,
            // > 0 — звук отстаёт от картинки.
            sinkhronSchyot++
            if (sinkhronSchyot % 2 == 0) {
                // Runs on every second call, when the counter is even.
                val zvukVhod = report.statsMap.values.firstOrNull {
                    it.type == "inbound-rtp" && it.members["kind"] == "audio"
                }
                val kVideo = (m["estimatedPlayoutTimestamp"] as? Number)?.toDouble()
                val kAudio = (zvukVhod?.members?.get("estimatedPlayoutTimestamp") as? Number)?.toDouble()
                if (kVideo != null && kAudio != null) {
                    // Video 1000500 and audio 1000420 give 80, logged as sound lagging behind the
                    // picture; zero or negative is logged as sound ahead.
                    val razn = (kVideo - kAudio).toInt()
                    DiagLog.add("губы: звук $razn мс ${if (kVideo - kAudio > 0) "ОТСТАЁТ от картинки" else "опережает картинку"}")
                }
            }

            // Среднее время раскодирования одного кадра за всё время.
            val vremyaDekod = (m["totalDecodeTime"] as? Number)?.toDouble() ?: 0.0
            val vsegoKadrov = (m["framesDecoded"] as? Number)?.toDouble() ?: 0.0
            // Average over the whole session: 2.5 s of total decode time across 500 frames gives
            // 5.0 ms per frame.
            val naKadrMs = if (vsegoKadrov > 0) vremyaDekod / vsegoKadrov * 1000 else 0.0

            // Ключ распаковщика: меняется при смене распаковщика или размера кадра.
            val zayavlennyy = m["decoderImplementation"].toString()
            val apparatnyy = m["powerEfficientDecoder"].toString()
            val kadr = "${m["frameWidth"]}×${m["frameHeight"]}"
            val klyuch = "$zayavlennyy|$apparatnyy|$kadr"
            val sejchasMs = System.currentTimeMillis()

            // Опорные кадры и запросы опорных — в лог только при смене.
            val opornyh = (m["keyFramesDecoded"] as? Number)?.toLong() ?: 0L
            val prosili = (m["pliCount"] as? Number)?.toLong() ?: 0L
            // Logs the totals with their deltas since the last logged change, then moves the
            // baseline.
            if (opornyh != proshloOpornyh || prosili != proshloProsili) {
                DiagLog.add("опорных раскодировано $opornyh (+${opornyh - proshloOpornyh}), просили опорный $prosili (+${prosili - proshloProsili})")
                proshloOpornyh = opornyh
                proshloProsili = prosili
            }
            // Распаковщик — в лог при смене ключа и не реже раза в 30 с.
            if (klyuch != proshlyyKlyuch || sejchasMs - pisalRaspakovku > 30_000) {
                // The change notice is skipped when no key was written before, so the first write
                // is only the regular line.
                if (klyuch != proshlyyKlyuch && proshlyyKlyuch.isNotEmpty()) {
                    DiagLog.add("РАСПАКОВЩИК СМЕНИЛСЯ: было $proshlyyKlyuch")
                }
                proshlyyKlyuch = klyuch
                pisalRaspakovku = sejchasMs
                // Per-frame decode time with one decimal, followed by the raw received count.
                val naKadr = "на кадр %.1f мс, пришло ${m["framesReceived"]}, ".format(naKadrMs)
                DiagLog.add("распаковщик $zayavlennyy (аппаратный: $apparatnyy), картинка $kadr, ${naKadr}брак ${m["framesDropped"]}, раскодировано ${m["framesDecoded"]}")
            }

            // Звуковые провалы за окно — разница с прошлым замером.
            val zvukVhod = report.statsMap.values.firstOrNull {
                it.type == "inbound-rtp" && it.members["kind"] == "audio"
            }
            val tekProvali = (zvukVhod?.members?.get("concealmentEvents") as? Number)?.toLong() ?: 0L
            // If the counter falls, for example after a new connection starts counting again, the
            // window reports 0 and the baseline resets to the new value.
            val provaliZaOkno = (tekProvali - lastConcealment).coerceAtLeast(0L).toInt()
            lastConcealment = tekProvali
            if (provaliZaOkno > 0) {
                val skrytoObrazcov = (zvukVhod?.members?.get("concealedSamples") as? Number)?.toLong() ?: 0L
                DiagLog.add("звук: $provaliZaOkno провал(ов) за окно, всего скрыто $skrytoObrazcov образцов")
            }
            // Loss is clamped at zero before it is passed on.
            onReady(fps, poterya.coerceAtLeast(0L), jitterMs, bufferMs, zamiraniy, provaliZaOkno)
        }
    }

    /** Сводка приёма плоской строкой для показа. */
    fun stats(onReady: (String) -> Unit) {
        // Without a connection the callback is not called; without a video entry it gets a short
        // text instead.
        val p = peer ?: return
        p.getStats { report ->
            val inb = report.statsMap.values.firstOrNull {
                it.type == "inbound-rtp" && it.members["kind"] == "video"
            } ?: return@getStats onReady("картинки пока нет")
            val m = inb.members
            val sejchas = System.currentTimeMillis()
            val dekodirovano = (m["framesDecoded"] as? Number)?.toLong() ?: 0L
            val poteryano = (m["packetsLost"] as? Number)?.toLong() ?: 0L
            // Uses the stats-only counters, so its window runs from the previous stats call.
            val proshloMs = if (lastAt == 0L) 0.0 else (sejchas - lastAt) / 1000.0
            val fps = if (proshloMs > 0) (dekodirovano - lastDecoded) / proshloMs else 0.0
            val poterya = poteryano - lastLost
            lastDecoded = dekodirovano
            lastLost = poteryano
            lastAt = sejchas

            val buferZaderzhka = (m["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
            val kolichestva = (m["jitterBufferEmittedCount"] as? Number)?.toDouble() ?: 1.0
            val bufferMs = if (kolichestva > 0) (buferZaderzhka / kolichestva * 1000).toInt() else 0
            val jitterMs = ((m["jitter"] as? Number)?.toDouble() ?: 0.0).let { (it * 1000).toInt() }

            val zvukVhod = report.statsMap.values.firstOrNull {
                it.type == "inbound-rtp" && it.members["kind"] == "audio"
            }
            val kVideo = (m["estimatedPlayoutTimestamp"] as? Number)?.toDouble()
            val kAudio = (zvukVhod?.members?.get("estimatedPlayoutTimestamp") as? Number)?.toDouble()
            // Without playout timestamps for both kinds, the text shows "?" instead of a number.
            val razn = if (kVideo != null && kAudio != null) (kVideo - kAudio).toInt() else null
            // Same average-wait formula as for video, applied to the audio entry; no audio entry
            // gives 0.
            val bufferZvukaMs = zvukVhod?.members?.let {
                val z = (it["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
                val knk = (it["jitterBufferEmittedCount"] as? Number)?.toDouble() ?: 1.0
                if (knk > 0) (z / knk * 1000).toInt() else 0
            } ?: 0

            // freezeCount and frame size are printed raw, so absent members appear as the text
            // null.
            onReady(
                "показано %.1f кадров/с, потеряно за окно %d, разброс %d мс, ".format(fps, poterya, jitterMs) +
                "расхождение звук-картинка ${razn?.let { "$it мс" } ?: "?"}, " +
                "звук ждёт $bufferZvukaMs мс, ожидание в буфере $bufferMs мс, " +
                "замираний ${m["freezeCount"]}, картинка ${m["frameWidth"]}×${m["frameHeight"]}",
            )
        }
    }

    /** Сырые счётчики приёма и пары адресов — без свода. */
    fun syryeCifry(onReady: (String) -> Unit) {
        // Without a connection the callback gets a short text right away.
        val p = peer ?: return onReady("связи нет")
        p.getStats { report ->
            // По строке на запись, поля через запятую.
            val vazhnye = report.statsMap.values.filter {
                // Only these four stats types are shown, each entry on its own block with every
                // member as key=value.
                it.type in setOf("inbound-rtp","track","media-playout","candidate-pair")
            }
            onReady(if (vazhnye.isEmpty()) "приёма пока нет" else
                vazhnye.joinToString("\n\n") { s -> "[${s.type}] " + s.members.entries.joinToString(", ") { "${it.key}=${it.value}" } })
        }
    }

}
