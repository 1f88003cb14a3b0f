/*
 * A TCP signaling server with one message per line: a tag, a space, then a base64 UTF-8 body.
 * start runs one daemon thread that binds the port, retrying up to 10 times, and accepts clients
 * one after another. Each accepted socket gets its own daemon thread that decodes lines and hands
 * them to onMessage together with a reply function. The reply function encodes and writes lines
 * back to the same socket. stop clears the running flag that every loop checks and closes the
 * listener.
 */
package com.melvivel.tv

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Сигнальный сервер.
 *
 * Протокол - построчные сообщения по TCP: тег, пробел и тело в base64.
 */
class SignalServer(
    private val port: Int = 8100,
    /** Сюда идут короткие сообщения о состоянии порта - и об удаче, и о трудностях. */
    private val onTrouble: (String) -> Unit = {},
    private val onMessage: (type: String, body: String, reply: (type: String, body: String) -> Unit) -> Unit
) {
    // Written by the listener thread and closed by stop from another thread.
    private var server: ServerSocket? = null
    @Volatile private var running = false

    fun start() {
        // A second start while running is ignored.
        if (running) return
        running = true
        thread(isDaemon = true, name = "monolit-signal") {
            // До 10 попыток занять порт, с паузой 3 с между ними.
            var attempt = 0
            while (running && attempt < 10) {
                val ok = runCatching {
                    // use closes the listener when the accept loop ends or throws.
                    ServerSocket(port).also { server = it }.use { listener ->
                        onTrouble("канал знакомства слушает порт $port")
                        while (running) {
                            val socket = listener.accept()
                            serve(socket)
                        }
                    }
                }
                // Succeeds only when the accept loop exits because running turned false. A bind or
                // accept exception counts as a failed attempt.
                if (ok.isSuccess) break
                attempt++
                onTrouble("порт $port занять не вышло (${ok.exceptionOrNull()?.message}), " +
                    "попытка $attempt")
                Thread.sleep(3000)
            }
        }
    }

    private fun serve(socket: Socket) {
        thread(isDaemon = true) {
            runCatching {
                socket.use {
                    // Sends short signaling lines at once rather than batching them.
                    socket.tcpNoDelay = true
                    val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8), 8192)
                    // Auto-flush, so every println reaches the peer immediately.
                    val out = PrintWriter(socket.getOutputStream(), true)
                    // Writes are synchronized on out so that concurrent replies do not interleave
                    // lines.
                    pump(reader) { type, body ->
                        synchronized(out) { out.println("$type ${encode(body)}") }
                    }
                }
            }
        }
    }

    private fun pump(reader: BufferedReader, reply: (String, String) -> Unit) {
        while (running) {
            // End of stream returns here, and socket.use then closes the connection.
            val line = reader.readLine() ?: return
            val type = line.substringBefore(' ')
            // A line without a space such as "ping" gives type "ping" and an empty body.
            val body = decode(line.substringAfter(' ', ""))
            onMessage(type, body, reply)
        }
    }

    private fun encode(text: String) = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    // Malformed base64 yields an empty string instead of throwing.
    private fun decode(text: String): String =
        runCatching { String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8) }.getOrDefault("")

    // Closing the listener makes a blocked accept throw; open connections see the flag only after
    // their next line arrives.
    fun stop() {
        running = false
        runCatching { server?.close() }
    }
}
