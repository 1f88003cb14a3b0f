package com.melvivel.tv

import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import com.melvivel.shared.DiagLog
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.GlTextureFrameBuffer
import org.webrtc.RendererCommon
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

// Копирует текстурные кадры WebRTC в собственные текстуры на отдельной нити
// с общим EGL-контекстом. Текстуры берутся из кольца не больше MAKS штук и
// возвращаются в него, когда копию отпускают.
class GpuKopiya(obshchiy: EglBase.Context) {

    companion object {
        // Сколько текстур кольцо держит самое большее.
        const val MAKS = 32
    }

    private val potok = HandlerThread("gpu-kopiya").apply { start() }
    private val ruka = Handler(potok.looper)
    private val svobodnye = ArrayDeque<GlTextureFrameBuffer>()
    private var vsego = 0

    @Volatile var skopirovano = 0L; private set
    @Volatile var propuscheno = 0L; private set

    // Создаются и живут на нашей рабочей нити.
    private var egl: EglBase? = null
    private var risovalka: GlRectDrawer? = null
    private var yuv: YuvConverter? = null

    /**
     * If EGL setup fails, risovalka stays null. Every later frame then yields null and counts as
     * propuscheno.
     */
    init {
        ruka.post {
            runCatching {
                val base = EglBase.create(obshchiy, EglBase.CONFIG_PIXEL_BUFFER)
                base.createDummyPbufferSurface()
                base.makeCurrent()
                egl = base
                risovalka = GlRectDrawer()
                yuv = YuvConverter()
                DiagLog.add("придержка: копия на видеочипе включена (кольцо до $MAKS текстур)")
            }.onFailure {
                DiagLog.add("придержка: видеочип не поднялся (${it.message}) — кадры пойдут без придержки")
            }
        }
    }

    /**
     * Скопировать кадр. Колбэк вызывается на рабочей нити и получает копию
     * или null, если скопировать не вышло.
     */
    fun skopirovat(frame: VideoFrame, gotovo: (VideoFrame?) -> Unit) {
        ruka.post {
            val kop = runCatching { kopirovat(frame) }
                .onFailure { DiagLog.add("придержка: копия на видеочипе упала: ${it.message}") }
                .getOrNull()
            // Counters change only on the worker thread; @Volatile lets other threads read them.
            if (kop == null) propuscheno++ else skopirovano++
            gotovo(kop)
        }
    }

    private fun kopirovat(frame: VideoFrame): VideoFrame? {
        val risovalka = risovalka ?: return null
        val buffer = frame.buffer as? VideoFrame.TextureBuffer ?: return null
        val shirina = buffer.width
        val visota = buffer.height

        // A null result means all MAKS textures are still held by earlier copies, so the frame is
        // skipped.
        val fb = vzyat() ?: return null
        fb.setSize(shirina, visota)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb.frameBufferId)
        GLES20.glViewport(0, 0, shirina, visota)
        val matrica = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.transformMatrix)
        if (buffer.type == VideoFrame.TextureBuffer.Type.OES) {
            risovalka.drawOes(buffer.textureId, matrica, shirina, visota, 0, 0, shirina, visota)
        } else {
            risovalka.drawRgb(buffer.textureId, matrica, shirina, visota, 0, 0, shirina, visota)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // The copy is complete before the frame leaves this thread and is drawn from another
        // context.
        GLES20.glFinish() // дождаться, пока копия дорисуется

        // skopirovano is raised only after this returns, so this logs once.
        if (skopirovano == 0L) DiagLog.add("придержка: первый кадр скопирован видеочипом, ${shirina}×$visota")

        // The release callback puts the texture back in the ring. Textures are freed only by
        // otpustit, and vsego never drops.
        val novaya = TextureBufferImpl(
            shirina, visota, VideoFrame.TextureBuffer.Type.RGB,
            fb.textureId, Matrix(), ruka, yuv,
        ) { vernut(fb) }
        // Когда копию отпустят, текстура вернётся в кольцо.
        return VideoFrame(novaya, frame.rotation, frame.timestampNs)
    }

    /**
     * Отпустить всё, когда копия больше не нужна: текстуры кольца, рисовалку, конвертер,
     * EGL-контекст и рабочую нить. Копии, ещё не отпущенные к этому часу, своих текстур уже
     * не вернут.
     */
    fun otpustit() {
        ruka.post {
            runCatching {
                synchronized(this) { svobodnye.forEach { it.release() }; svobodnye.clear() }
                yuv?.release(); risovalka?.release(); egl?.release()
            }
            yuv = null; risovalka = null; egl = null
            potok.quitSafely()
        }
    }

    /**
     * Synchronized because vernut runs from frame release, possibly off the worker thread.
     */
    @Synchronized private fun vzyat(): GlTextureFrameBuffer? {
        svobodnye.removeFirstOrNull()?.let { return it }
        if (vsego >= MAKS) return null
        vsego++
        return GlTextureFrameBuffer(GLES20.GL_RGBA)
    }

    @Synchronized private fun vernut(fb: GlTextureFrameBuffer) {
        svobodnye.addLast(fb)
    }
}
