/*
 * Runs a small embedded Ktor CIO HTTP server on a fixed port that answers plain-text diagnostics
 * about the TV app. start() builds the version line, writes a launch marker to DiagLog, checks
 * that the port is free with a throwaway ServerSocket, then registers the routes and starts the
 * engine without blocking. The engine field is both the running flag and the handle that stop()
 * clears. The root page gathers version, device time, recent DiagLog entries and the tail of the
 * previous run's log. /proba checks a signed access value from the phone, passes it on, and
 * replies with the TV's own signed value. The frame and TvPeer handlers wait at most 3 seconds.
 */
package com.melvivel.tv

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import androidx.core.content.FileProvider
import com.melvivel.shared.DiagLog
import com.melvivel.shared.ObmenDostupa
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.SurfaceViewRenderer

/**
 * Живая диагностика: телевизор поднимает HTTP на :8099, открываешь в браузере
 * <экран>:8099.
 */
class DiagServer(
    private val context: Context,
    private val grabber: ScreenGrabber? = null
) {
    /**
     * Set only after a successful start; start() returns early while it is set, and stop() resets
     * it so start() can run again.
     */
    private var engine: CIOApplicationEngine? = null

    /** Поднимает сервер. */
    fun start() {
        if (engine != null) return
        // Computed once and captured by the routes, so / and /version show the same string for the
        // life of this server.
        val ver = versionLine()
        rotateLogFile()
        // маркер запуска в журнал
        DiagLog.add("$ver — приложение запущено")
        // проверяем дверцу заранее через ServerSocket и сразу закрываем его
        val zanyata = runCatching { ServerSocket(PORT).close() }.isFailure
        // If binding fails here, for example because another process already holds 8099, only a
        // DiagLog line is written and engine stays null.
        if (zanyata) {
            DiagLog.add("дверца 8099 уже занята — второй раз не поднимаю")
            return
        }
        // Any exception while building or starting the server is only logged to Logcat; engine
        // stays null, so a later start() can retry.
        runCatching {
            val e = embeddedServer(CIO, port = PORT) {
                routing {
                    get("/") { pageHandler(call, ver) }
                    // номер дверцы приёма
                    get("/port") { call.respondText("${TvSession.controlPort}") }
                    // имя телевизора
                    get("/imya") {
                        // A blank Build.MODEL falls back to the fixed name.
                        call.respondText(
                            android.os.Build.MODEL.ifBlank { "Android TV" }
                        )
                    }
                    get("/version") { call.respondText(ver) }
                    // /proba — пробный вход телефона (ключ доступа)
                    get("/proba") {
                        // Expected query parameters are id, ostalos and podpis; an empty or
                        // missing id gets 400 before anything else is read.
                        val p = call.request.queryParameters
                        val kluch = p["id"].orEmpty()
                        if (kluch.isEmpty()) {
                            call.respondText("нужен ?id=", status = io.ktor.http.HttpStatusCode.BadRequest)
                            return@get
                        }
                        // A non-numeric ostalos becomes null, so the phone's value is ignored, but
                        // a reply is still sent.
                        val ostalos = p["ostalos"]?.toLongOrNull()
                        val podpis = p["podpis"]

                        // доступ от телефона берём, только если подпись сошлась
                        if (ostalos != null && ObmenDostupa.verna(kluch, ostalos, podpis)) {
                            // Runs only when the signature check passes; if no callback is
                            // registered, the verified value is dropped.
                            TvDostup.telefonSkazal?.invoke(ostalos)
                        }

                        // в ответ — свой доступ, его подпись и свой id
                        val mine = TvDostup.tvOstalos?.invoke()
                        // The tail is added only when TvDostup supplies a value, signed with the
                        // phone's id; e.g. id=abc and mine=300 give " dostup=300 podpis=<podpis of
                        // abc,300> tv=<own id>".
                        val hvost = if (mine != null) {
                            " dostup=$mine podpis=${ObmenDostupa.podpis(kluch, mine)} tv=${PamyatProby.svoyId(this@DiagServer.context)}"
                        } else ""
                        // The reply always starts with proba= and the vozrast stored for this id,
                        // even when verification failed or no tail was built.
                        call.respondText("proba=" + PamyatProby.vozrast(this@DiagServer.context, kluch) + hvost)
                    }
                }
            }
            // start(false) returns without blocking the caller; engine is assigned only after it
            // returns, so a throw leaves it null.
            e.start(false)
            engine = e
            Log.i("MelviVel", "diag server on :$PORT")
        }.onFailure { e -> Log.w("MelviVel", "diag server not started: ${e.message}") }
    }

    fun stop() {
        // Stops with a 200 ms grace period and a 500 ms timeout; any exception is swallowed and
        // engine is cleared regardless.
        runCatching { engine?.stop(200, 500) }
        engine = null
    }

    /** Сохранить APK и дёрнуть системный установщик */
    private fun saveAndOfferInstall(bytes: ByteArray) {
        // Writes to cacheDir/updates/update.apk, overwriting the previous download each time.
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "update.apk").apply { writeBytes(bytes) }
        // The authority must match a FileProvider declared for this package that covers this path,
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK is required when
            // context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(openIntent)
    }

    private fun codecList(): String = runCatching {
        val lst = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
        buildString {
            appendLine("РАСПАКОВЩИКИ ВИДЕО НА ТЕЛЕВИЗОРЕ")
            appendLine("=================================")
            for (info in lst.codecInfos) {
                if (info.isEncoder) continue                  // нам нужны декодеры
                for (tip in info.supportedTypes) {
                    if (!tip.startsWith("video/")) continue   // только видео
                    // If the capabilities lookup throws, caps is null and the line is printed
                    // without a resolution range.
                    val caps = runCatching { info.getCapabilitiesForType(tip) }.getOrNull()
                    val vc = caps?.videoCapabilities
                    // предельное разрешение распаковщика
                    val teor = if (vc != null) {
                        "до ${vc.supportedWidths.upper}x${vc.supportedHeights.upper}"
                    } else ""
                    // сколько кадров распаковщик тянет при 1080p
                    val f1080 = runCatching {
                        // getSupportedFrameRatesFor throws when 1920x1080 is unsupported, which
                        // leaves the frame-rate part empty; an upper bound of 60.0 becomes 60.
                        vc?.getSupportedFrameRatesFor(1920, 1080)?.upper?.toInt()
                    }.getOrNull()
                    val fstr = if (f1080 != null) ", 1080p до $f1080 кадров" else ""
                    // Example output line: "name  video/avc  до 3840x2160, 1080p до 60 кадров".
                    appendLine("${info.name}  $tip  $teor$fstr")
                }
            }
        }
    }.getOrElse { "не удалось получить список: ${it.message}" }

    // журнал прошлого запуска
    private fun previousLog(): String = runCatching {
        // A missing or unreadable file yields an empty string, which page() then leaves out.
        val f = File(context.filesDir, PREV_LOG_NAME)
        if (f.exists()) f.readText().trim() else ""
    }.getOrDefault("")

    /**
     * Any failure to read package info returns the fixed unknown-version text instead.
     */
    private fun versionLine(): String = runCatching {
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        "ТЕЛЕВИЗОР ${pkg.versionName} (${pkg.versionCode})"
    }.getOrDefault("ТЕЛЕВИЗОР версия неизвестна")

    private fun page(vers: String): String {
        // Uses the device's default locale and time zone.
        val now = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        // Keeps the last 120 entries, oldest first; a read failure becomes error text, and an
        // empty log becomes a placeholder.
        val zhurnal = runCatching { DiagLog.snapshot().takeLast(120).joinToString("\n") }
            .getOrElse { "журнал прочитать не вышло: $it" }
            .ifEmpty { "(пока пусто)" }
        return buildString {
            appendLine("MelviVel — диагностика телевизора")
            appendLine("=================================")
            appendLine(vers)
            appendLine("время на телевизоре: $now")
            appendLine()
            appendLine("ЖУРНАЛ (старые сверху):")
            appendLine(zhurnal)
            // The previous-run section appears only when that file has text, and is cut to its
            // last 60 lines.
            previousLog()
                .takeIf { it.isNotEmpty() }?.let {
                    appendLine()
                    appendLine("=== ЖУРНАЛ ПРОШЛОГО ЗАПУСКА (последние строки перед закрытием) ===")
                    // берём только хвост
                    appendLine(it.lines().takeLast(60).joinToString("\n"))
                }
        }
    }

    // снимок одного кадра с зеркала в JPEG; без зеркала — null
    private suspend fun snyatKadr(): ByteArray? {
        // Reads the volatile field once, so clearing it concurrently does not affect this call.
        val r = zerkalo ?: return null
        // The listener compresses the bitmap at JPEG quality 92, recycles it, and resumes only if
        // the coroutine is still active, so a frame arriving after a timeout is dropped.
        return suspendCancellableCoroutine { cont ->
            r.addFrameListener({ bmp ->
                val bos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, bos)
                bmp.recycle()
                if (cont.isActive) cont.resume(bos.toByteArray())
            }, 1f)
        }
    }

    private suspend fun pageHandler(call: ApplicationCall, vers: String) {
        // If building the page throws, the response still carries the error and the version line.
        val body = runCatching { page(vers) }.getOrElse {
            "Диагностика частично сломалась: ${it}${versionLine()}"
        }
        call.respondText(body)
    }

    private suspend fun closedHandler(call: ApplicationCall) {
        // Answers 404 with a short text.
        call.respondText("закрыто", status = HttpStatusCode.NotFound)
    }

    // сырые цифры живого потока от TvPeer, ждём не дольше 3 секунд
    private suspend fun digitsHandler(call: ApplicationCall) {
        // Completed either by the TvPeer callback or by the failure branch; whichever completes
        // first wins.
        val cif = java.util.concurrent.CompletableFuture<String>()
        runCatching {
            TvPeer.syryeCifryZhivogo { cif.complete(it) }
        }.onFailure { cif.complete("цифры взять не вышло: ${it.message}") }
        // get blocks the current thread for up to 3 seconds; a timeout or any other failure
        // returns the fallback text.
        val tekst = runCatching { cif.get(3, java.util.concurrent.TimeUnit.SECONDS) }
            .getOrElse { "связка не ответила за 3 секунды" }
        call.respondText(tekst)
    }

    private suspend fun codecListHandler(call: ApplicationCall) {
        call.respondText(codecList())
    }

    private suspend fun frameHandler(call: ApplicationCall) {
        // снимок зеркала может не прийти, а ждать тут вечно нельзя
        val jpg = kotlinx.coroutines.withTimeoutOrNull(3000) { snyatKadr() }
        if (jpg == null) {
            call.respondText("кадра нет: зеркало не идёт или кадр не пришёл за 3 с")
        } else call.respondBytes(jpg, ContentType.Image.JPEG)
    }

    // пока ничего не делает
    private fun rotateLogFile() = Unit

    companion object {
        /**
         * Used both for the free-port check and for the server binding.
         */
        const val PORT = 8099

        private const val LOG_NAME = "diag.log"
        /**
         * File in filesDir that previousLog() reads for the previous-run section.
         */
        private const val PREV_LOG_NAME = "diag-prev.log"

        // рендерер зеркала, с него снимается кадр
        @Volatile
        var zerkalo: SurfaceViewRenderer? = null
    }
}
