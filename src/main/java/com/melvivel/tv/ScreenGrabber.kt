/*
 * Captures the screen as JPEG bytes by mirroring a MediaProjection onto a virtual display that
 * renders into an ImageReader. attach must come before grab: it tears down any previous session,
 * stores the frame size and registers a stop callback. It then creates a reader holding at most
 * three frames and the mirroring display. grab drains queued frames, waits briefly for a fresh one
 * and turns its RGBA plane into a trimmed bitmap. release frees the display, reader and projection
 * in one pass, and ready only reports whether a projection is still held.
 */
package com.melvivel.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melvivel.shared.DiagLog
import java.io.ByteArrayOutputStream

/**
 * Снимок текущего экрана в JPEG через MediaProjection.
 */
class ScreenGrabber(private val context: Context) {

    /**
     * Volatile because the onStop callback clears it on the main looper while ready or grab may
     * read it from other threads.
     */
    @Volatile
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Set only by attach; grab needs width to work out the row padding.
     */
    private var width = 0
    private var height = 0

    /**
     * Turns false after release or a system stop, even though the reader and display fields may
     * still be set.
     */
    val ready: Boolean get() = projection != null

    /** Создаём поверхность захвата размером w×h поверх полученного MediaProjection. */
    fun attach(proj: MediaProjection, w: Int, h: Int) {
        release()
        projection = proj
        width = w
        height = h
        // колбэк регистрируем до создания виртуального дисплея
        runCatching {
            proj.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.i("MelviVel", "съём экрана остановлен системой")
                    DiagLog.add("съём экрана остановлен системой")
                    projection = null
                }
            }, Handler(Looper.getMainLooper()))
        }
        // RGBA_8888 matches the ARGB_8888 bitmap that grab copies into; maxImages 3 limits how
        // many frames can queue or be held at once.
        val ir = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3)
        reader = ir
        display = proj.createVirtualDisplay(
            "MelviVelGrab", w, h, context.resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ir.surface, null, null
        )
        Log.i("MelviVel", "снимок экрана готов: ${w}x$h")
    }

    /** Свежий кадр экрана как JPEG. */
    fun grab(quality: Int = 92): ByteArray? {
        val ir = reader ?: return null
        // Сначала выбрасываем накопившиеся в очереди старые кадры; последний держим про запас:
        // на неподвижном экране свежих кадров не будет.
        var zapas: Image? = null
        while (true) {
            // An empty queue gives null, and the reader's limit on held images gives an exception;
            // either one ends the drain.
            val stale = runCatching { ir.acquireNextImage() }.getOrNull() ?: break
            // Closes the previous frame so that only the newest stale frame stays held.
            zapas?.let { runCatching { it.close() } }
            zapas = stale
        }
        // Затем ждём свежий кадр не дольше 1,5 с.
        var img = ir.acquireLatestImage()
        val giveUp = System.currentTimeMillis() + 1500
        while (img == null && System.currentTimeMillis() < giveUp) {
            Thread.sleep(50)
            img = ir.acquireLatestImage()
        }
        // On a still screen no fresh frame arrives, so the last stale frame is used; otherwise
        // that fallback is closed.
        if (img == null) img = zapas else zapas?.let { runCatching { it.close() } }
        if (img == null) {
            Log.w("MelviVel", "снимок: свежий кадр не пришёл за 1,5 с")
            return null
        }
        try {
            val plane = img.planes[0]
            val buffer = plane.buffer
            val pixelStride = plane.pixelStride
            // Example: width 1920, pixelStride 4, rowStride 7744 gives rowPadding 64 bytes, so the
            // bitmap is 1936 pixels wide.
            val rowPadding = plane.rowStride - pixelStride * width
            // Битмап шире на выравнивание строки, лишнее потом обрезаем.
            val bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(buffer)
            val trimmed = if (rowPadding > 0 && bitmap.width > width) {
                Bitmap.createBitmap(bitmap, 0, 0, width, height)
            } else bitmap
            val baos = ByteArrayOutputStream()
            // Quality is clamped, so 30 becomes 50 and 120 becomes 100.
            trimmed.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(50, 100), baos)
            if (trimmed != bitmap) trimmed.recycle()
            bitmap.recycle()
            return baos.toByteArray()
        } catch (e: Exception) {
            Log.w("MelviVel", "снимок не вышел: ${e.message}")
            return null
        } finally {
            // Each frame goes back to the reader here; held frames count toward the limit of
            // three.
            runCatching { img.close() }
        }
    }

    /**
     * Each step is wrapped so that one failure does not skip the rest and the fields are still
     * nulled; the method can be called when nothing is attached.
     */
    fun release() {
        runCatching { display?.release() }
        runCatching { reader?.close() }
        runCatching { projection?.stop() }
        display = null
        reader = null
        projection = null
    }
}
