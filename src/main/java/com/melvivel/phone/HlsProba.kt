/*
 * Captures the screen through MediaProjection into a VirtualDisplay that draws into the input
 * surface of an H.264 encoder, and serves the output over HTTP as a sliding HLS playlist. start
 * sets up the server, encoder, projection and display on an IO coroutine, then starts a drain
 * thread and posts Play with the playlist URL. The drain thread writes encoded samples into
 * MediaMuxer mp4 files and starts a new file at each key frame. Each closed non-empty file is
 * registered with the server and added to segNames, and the playlist is rewritten. stop clears
 * running, waits briefly for the drain thread, releases the capture chain, closes the last segment
 * and posts Stop.
 */
package com.melvivel.phone

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.view.WindowManager
import com.melvivel.shared.AutoTune
import com.melvivel.shared.MediaHttpServer
import com.melvivel.shared.MediaKind
import com.melvivel.shared.Play
import com.melvivel.shared.Stop
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * HLS-проба: экран пишется энкодером H.264, режется на 2-сек mp4-сегменты,
 * рядом ведётся m3u8-плейлист, всё отдаётся TV по HTTP.
 */
object HlsProba {
    private val http = MediaHttpServer()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private const val MIME = "video/avc"
    /**
     * Sets the encoder key-frame interval and the playlist durations; the actual cut happens at
     * encoder key frames, not on a timer.
     */
    private const val SEGMENT_MS = 2_000          // длина сегмента, мс
    /**
     * The playlist lists the last 20 segments, while the disk keeps up to WINDOW + 5 so files that
     * just left the playlist can still be fetched.
     */
    private const val WINDOW = 20                // сколько сегментов держим в плейлисте

    /**
     * Written by the start coroutine and by stop, read by the drain thread.
     */
    @Volatile private var running = false
    fun isRunning() = running

    private var codec: MediaCodec? = null
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null

    private var dir: File? = null
    /**
     * Closed, non-empty segments still on disk, oldest first.
     */
    private val segNames = mutableListOf<String>()   // имена сегментов по порядку
    /**
     * Counts only registered segments, so the file name number matches the playlist media
     * sequence.
     */
    private var segIndex = 0               // номер следующего сегмента
    private var muxer: MediaMuxer? = null
    private var muxerTrack = -1
    private var muxerOpen = false
    /**
     * Filled on INFO_OUTPUT_FORMAT_CHANGED; until then no segment can be opened.
     */
    private var trackFormat: MediaFormat? = null
    private var currentSegFile: File? = null
    private var currentSegName: String? = null
    private var drainThread: Thread? = null

    fun start(context: Context, resultCode: Int, data: Intent) {
        if (running) { note("HLS-проба: уже идёт, сначала останови"); return }
        // A stored bitrate of zero or less falls back to 12000 kbps.
        val bitrateKbps = QualityStore.load(context).bitrateKbps.takeIf { it > 0 } ?: 12_000

        val dpi = context.resources.displayMetrics.densityDpi
        val (wFull, hFull) = screenSize(context)
        // Масштаб по длинной стороне под захват TV (или сохранённый предел), не больше 1:1
        val captureMax = (CastLink.tvCaptureLong.takeIf { it > 0 }?.toFloat())
            ?: QualityStore.loadCaptureMax(context).toFloat()
        // Example: captureMax 1280 and a 1080×2400 screen give a scale of 0.533, so 576×1280
        // before align16; the cap at 1 stops upscaling small screens.
        val masshtab = (captureMax / maxOf(wFull, hFull).coerceAtLeast(1)).coerceAtMost(1f)
        val w = AutoTune.align16((wFull * masshtab).toInt())
        val h = AutoTune.align16((hFull * masshtab).toInt())
        note("HLS-проба: кадр ${w}×$h по экрану ${wFull}×$hFull (цель $captureMax)")

        // Removes the previous run's segments before writing new ones.
        val segDir = File(context.cacheDir, "hls-proba").apply { deleteRecursively(); mkdirs() }
        dir = segDir
        segNames.clear(); segIndex = 0; muxerOpen = false; trackFormat = null

        scope.launch {
            val port = runCatching { http.start() }
                .getOrElse { note("HLS-проба: сервер не поднялся: ${it.message}"); return@launch }
            // With no local address the already started server is stopped again.
            val ip = localIpv4() ?: run { note("HLS-проба: нет локального IP"); http.stop(); return@launch }

            val fmt = MediaFormat.createVideoFormat(MIME, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                // 2000 / 1000 = 2 seconds, so each segment should start with its own key frame.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                    (SEGMENT_MS / 1000).coerceAtLeast(1))   // ключ-кадр каждые 2 сек = по кадру на сегмент
            }
            runCatching {
                fmt.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)
                fmt.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
            }
            val created = runCatching { MediaCodec.createEncoderByType(MIME) }
                .onFailure { note("HLS-проба: кодировщик не создался: ${it.message}"); http.stop(); return@launch }
            val enc = created.getOrThrow()
            // If configure rejects High profile, KEY_PROFILE is cleared and configure runs again
            // with the level key still set; this second call is not wrapped.
            val cfg = runCatching { enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) }
            if (cfg.isFailure) {
                note("HLS-проба: High-профиль отклонён (${cfg.exceptionOrNull()?.message}), пробую без него")
                fmt.setString(MediaFormat.KEY_PROFILE, null)
                enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }
            // The MediaCodec API needs the input surface to be created after configure and before
            // start.
            val inputSurface = enc.createInputSurface()
            enc.start(); codec = enc

            val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val mp = mpm.getMediaProjection(resultCode, data)
            projection = mp
            // VirtualDisplay рисует прямо в Surface энкодера
            virtualDisplay = mp.createVirtualDisplay(
                "hls-proba", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null
            )

            // Set only after the whole chain exists; the drain loop runs while this stays true.
            running = true
            drainThread = Thread({ drainLoop(enc) }, "hls-proba-drain").apply { start() }

            val url = "http://$ip:$port/media/live.m3u8"
            note("HLS-проба: старт, $bitrateKbps Мбит, кусок 2000 мс → $url")
            CastLink.post(Play(url, MediaKind.VIDEO, "HLS-проба"))
        }
    }

    fun stop() {
        if (!running) { note("HLS-проба: и так не идёт"); return }
        running = false
        // The drain loop sees running == false within about one 20 ms dequeue wait; join gives it
        // at most 500 ms.
        drainThread?.join(500); drainThread = null
        runCatching { codec?.stop() }; runCatching { codec?.release() }; codec = null
        runCatching { virtualDisplay?.release() }; virtualDisplay = null
        runCatching { projection?.stop() }; projection = null
        // Closes the mp4 still being written so its muxer is stopped and released.
        closeCurrentSegment()
        http.clear(); http.stop()
        note("HLS-проба: остановлено, сегментов было: $segIndex")
        scope.launch { CastLink.post(Stop) }
    }

    /** Размер экрана; при ошибке — по displayMetrics. */
    private fun screenSize(context: Context): Pair<Int, Int> = runCatching {
        // API 30 and newer read the current window bounds; older versions and any failure use
        // displayMetrics.
        if (Build.VERSION.SDK_INT >= 30) {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val b = wm.currentWindowMetrics.bounds; b.width() to b.height()
        } else { val dm = context.resources.displayMetrics; dm.widthPixels to dm.heightPixels }
    }.getOrElse { val dm = context.resources.displayMetrics; dm.widthPixels to dm.heightPixels }

    /** Дренаж энкодера: сэмплы в текущий mp4-сегмент, ключ-кадр режет сегмент. */
    private fun drainLoop(enc: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running) {
            val idx = try {
                // The timeout is in microseconds, so this waits up to 20 ms and returns
                // INFO_TRY_AGAIN_LATER if nothing is ready.
                enc.dequeueOutputBuffer(info, 20_000)
            } catch (e: Exception) {
                note("HLS-проба: дренаж упал: ${e.message}"); return
            }
            when {
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> trackFormat = enc.outputFormat
                idx < 0 -> { /* INFO_TRY_AGAIN — ждём */ }
                else -> {
                    val buf = enc.getOutputBuffer(idx)
                    // Codec config buffers are not written as samples, because the muxer track is
                    // built from trackFormat.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    val isKey = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                    if (buf != null && !isConfig && info.size > 0) {
                        // A new segment opens on every key frame, or for the first sample when
                        // none is open; without trackFormat openNewSegment returns early and the
                        // sample is dropped.
                        if (isKey || !muxerOpen) openNewSegment()
                        if (muxerOpen) runCatching { muxer?.writeSampleData(muxerTrack, buf, info) }
                            .onFailure { note("HLS-проба: запись сегмента упала: ${it.message}") }
                    }
                    // Every dequeued output buffer is handed back, including skipped ones, or the
                    // encoder would run out of buffers.
                    enc.releaseOutputBuffer(idx, false)
                }
            }
        }
    }

    /** Режет по ключ-кадру: закрываем текущий сегмент, открываем новый (с уже пришедшим форматом). */
    private fun openNewSegment() {
        val fmt = trackFormat ?: return
        val d = dir ?: return
        // The previous segment is finished first, so at most one muxer is open.
        closeCurrentSegment()
        val name = "seg$segIndex.mp4"
        val f = File(d, name)
        val m = runCatching { MediaMuxer(f.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }
            .onFailure { note("HLS-проба: не открыть сегмент: ${it.message}") }.getOrNull() ?: return
        // MediaMuxer needs addTrack before start.
        muxerTrack = m.addTrack(fmt); m.start()
        muxer = m; muxerOpen = true; currentSegFile = f; currentSegName = name
    }

    private fun closeCurrentSegment() {
        if (!muxerOpen) return
        runCatching { muxer?.stop() }
        runCatching { muxer?.release() }
        muxer = null; muxerOpen = false
        val name = currentSegName ?: return
        val f = currentSegFile ?: return
        // An empty file is not served and segIndex is not advanced, so the next segment reuses its
        // name.
        if (f.length() > 0) {
            http.register(name, FileMediaSource(f))
            segNames.add(name); segIndex++
            writePlaylist()
            dir?.let { udalitStarye(it) }
        }
    }

    /** Удаляет с диска старые сегменты сверх WINDOW + 5. */
    private fun udalitStarye(d: File) {
        // Example: with 26 names and a limit of 25, one file, the oldest, is deleted and removed
        // from the list.
        if (segNames.size <= WINDOW + 5) return
        val drop = segNames.take(segNames.size - (WINDOW + 5))
        drop.forEach { name -> runCatching { File(d, name).delete() } }
        segNames.subList(0, drop.size).clear()
    }

    /** Переписывает m3u8 по последним WINDOW сегментам. */
    private fun writePlaylist() {
        val window = segNames.takeLast(WINDOW)
        // Example: segIndex 30 and a full window of 20 give sequence 10, whose first entry is
        // seg10.mp4.
        val seq = segIndex - window.size
        val sb = StringBuilder()
        sb.append("#EXTM3U\n")
        sb.append("#EXT-X-VERSION:7\n")
        // 2000 / 1000 + 1 = 3 seconds, one second of headroom over the nominal segment length.
        sb.append("#EXT-X-TARGETDURATION:${maxOf(1, SEGMENT_MS / 1000 + 1)}\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:$seq\n")
        for (name in window) {
            sb.append("#EXTINF:${SEGMENT_MS / 1000.0},\n")
            sb.append("$name\n")
        }
        // Registering under the same name replaces the previous playlist on each closed segment.
        http.register("live.m3u8", BytesMediaSource(sb.toString().toByteArray(), "application/vnd.apple.mpegurl"))
    }
}
