/*
 * Keeps a GPU copy of the latest texture frame and, once input frames stop arriving, re-sends that
 * copy to dalshe so the receiver keeps getting frames. kadr is called for each incoming frame and
 * redraws it into an RGBA framebuffer. The watchdog storozh runs every 333 ms or 1000 ms, checks
 * the time since the last frame against 500 ms and wraps the framebuffer texture in a new
 * VideoFrame. stop releases the GL objects on the helper's looper.
 */
package com.melvivel.phone

import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import org.webrtc.CapturerObserver
import org.webrtc.GlRectDrawer
import org.webrtc.GlTextureFrameBuffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.YuvConverter

/**
 * Доводка: последний текстурный кадр копируется в свою текстуру, и если новые кадры
 * перестают приходить, копия повторяется дальше в [dalshe] как свежий кадр.
 *
 * Всё исполняется на looper'е [helper].
 */
class Dovodka(
    private val helper: SurfaceTextureHelper,
    private val dalshe: CapturerObserver,
    private val naTishinu: (Boolean) -> Unit,
) {
    private val handler = helper.handler
    private val frameDrawer = VideoFrameDrawer()

    /**
     * Created lazily on the first texture frame and released in ostanovit; w and h hold the
     * rotated size of the copy it contains.
     */
    private var fbo: GlTextureFrameBuffer? = null
    private var drawer: GlRectDrawer? = null
    private var yuv: YuvConverter? = null
    private var w = 0
    private var h = 0

    private var rabotaem = false
    private var poslednyNs = 0L
    private var estKopiya = false
    private var tishina = false

    /**
     * Number of repeated frames sent; it is written on the looper and volatile so other threads
     * can read it.
     */
    @Volatile var povtorov = 0L
        private set

    fun start() = handler.post {
        rabotaem = true
        // Starting the silence clock here keeps the first watchdog run from counting the time
        // before start as silence.
        poslednyNs = System.nanoTime()
        handler.postDelayed(storozh, CHASTO_MS)
    }

    /** Зовётся на looper'е [helper] на каждый кадр: снимает тишину и копирует
     *  текстурный кадр в [fbo]. Кадры с другими буферами не копируются. */
    fun kadr(frame: VideoFrame) {
        poslednyNs = System.nanoTime()
        if (tishina) {
            tishina = false
            runCatching { naTishinu(false) }
        }
        if (frame.buffer is VideoFrame.TextureBuffer) runCatching {
            val rw = frame.rotatedWidth
            val rh = frame.rotatedHeight
            val f = fbo ?: GlTextureFrameBuffer(GLES20.GL_RGBA).also { fbo = it }
            val d = drawer ?: GlRectDrawer().also { drawer = it }
            if (yuv == null) yuv = YuvConverter()
            // The copy is drawn already rotated to rotatedWidth×rotatedHeight, so a repeat uses
            // rotation 0 and an identity matrix.
            f.setSize(rw, rh)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, f.frameBufferId)
            GLES20.glViewport(0, 0, rw, rh)
            frameDrawer.drawFrame(frame, d, null, 0, 0, rw, rh)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            w = rw
            h = rh
            estKopiya = true
        }.onFailure {
            // Clearing the flag stops the watchdog from re-sending a copy whose drawing failed.
            estKopiya = false
            note("доводка: копию снять не вышло: ${it.message}")
        }
    }

    /** Отправляет сохранённую копию дальше как новый кадр. */
    private fun povtorit() = runCatching {
        val f = fbo
        if (f != null) {
            val tb = TextureBufferImpl(w, h, VideoFrame.TextureBuffer.Type.RGB,
                f.textureId, Matrix(), handler, yuv, null)
            val vf = VideoFrame(tb, 0, System.nanoTime())
            dalshe.onFrameCaptured(vf)
            vf.release()
            povtorov++
        }
    }.onFailure { note("доводка: повтор не вышел: ${it.message}") }

    fun stop() {
        if (Looper.myLooper() == handler.looper) ostanovit()
        else handler.post { ostanovit() }
    }

    private fun ostanovit() {
        rabotaem = false
        handler.removeCallbacks(storozh)
        estKopiya = false
        // Each release runs in its own runCatching, so one failure does not leave the others
        // unreleased.
        runCatching { fbo?.release() }; fbo = null
        runCatching { drawer?.release() }; drawer = null
        runCatching { yuv?.release() }; yuv = null
        frameDrawer.release()
    }

    /** Сторож: при тишине повторяет копию; первые [CHASTO_DO_MS] тишины проверяет
     *  часто, потом реже. */
    private val storozh = object : Runnable {
        override fun run() {
            if (!rabotaem) return
            // Example: the last frame came 700 ms ago and a copy exists, so silence is raised once
            // and the copy is sent. Since 700 < 10 000, the next check comes in 333 ms. After 10 s
            // of silence, checks drop to once a second.
            val molchit = (System.nanoTime() - poslednyNs) / 1_000_000L
            if (estKopiya && molchit >= TISHINA_OT_MS) {
                if (!tishina) { tishina = true; runCatching { naTishinu(true) } }
                povtorit()
            }
            handler.postDelayed(this, if (molchit < CHASTO_DO_MS) CHASTO_MS else REDKO_MS)
        }
    }

    private companion object {
        const val TISHINA_OT_MS = 500L
        const val CHASTO_MS = 333L
        const val CHASTO_DO_MS = 10_000L
        const val REDKO_MS = 1000L
    }
}
