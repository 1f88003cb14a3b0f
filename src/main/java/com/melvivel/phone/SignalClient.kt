/*
 * Runs the phone side of a line-based TCP signalling channel. connect opens the socket on a
 * background thread, calls onReady, then decodes each incoming line and passes it to onMessage.
 * send queues encoded lines on one writer thread, so they leave in call order. Messages sent
 * before the writer exists are dropped.
 */
package com.melvivel.phone

import android.util.Base64

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.concurrent.thread

/**
 * Телефонная половина сигнального канала. TCP, строки
 * "<вид> <тело-в-виде-base64>".
 */
class SignalClient(
    private val host: String,
    private val port: Int = 8100,
    private val onMessage: (kind: String, body: String) -> Unit,
    private val onTrouble: (String) -> Unit
) {
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    /**
     * Volatile so that close, called on another thread, stops the read loop.
     */
    @Volatile private var running = false
    // Очередь на отправку: один фоновый поток, строки уходят по порядку.
    private val outbox: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "signal-out").apply { isDaemon = true }
    }

    /** Подключение в фоне; onReady дёргается из сетевого потока, когда канал взлетел. */
    fun connect(onReady: () -> Unit) {
        running = true
        thread(isDaemon = true, name = "monolit-signal-client") {
            try {
                val addr = InetSocketAddress(host, port)
                val sock = Socket().apply {
                    tcpNoDelay = true
                    // Connecting waits at most 5000 ms, and a timeout reaches onTrouble through
                    // the catch below.
                    connect(addr, 5000)
                }
                socket = sock
                writer = PrintWriter(sock.getOutputStream(), true)
                // The writer is already set here, so send works from inside onReady.
                onReady()
                val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                var line: String? = null
                while (running && reader.readLine().also { line = it } != null) {
                    val text = line ?: break
                    // Splits at the first space only: "offer abc" gives kind "offer" and body
                    // "abc", while a bare "bye" gives kind "bye" and an empty body.
                    val space = text.indexOf(' ')
                    val kind = if (space < 0) text else text.substring(0, space)
                    val payload = if (space < 0) "" else text.substring(space + 1)
                    onMessage(kind, decode(payload))
                }
            } catch (t: Throwable) {
                // Any failure ends the thread and is reported once, and there is no reconnect.
                onTrouble("телевизор не отозвался: ${t.message}")
            }
        }
    }

    fun send(kind: String, body: String) {
        val w = writer ?: return
        val line = "$kind ${encode(body)}"
        try {
            outbox.execute {
                try {
                    synchronized(w) { w.println(line) }
                } catch (t: Throwable) {
                    onTrouble("не смог отправить «$kind»: ${t.message}")
                }
            }
        } catch (t: Throwable) {
            // очередь уже закрыта
        }
    }

    /**
     * NO_WRAP keeps the encoded body free of line breaks, so one message stays one line.
     */
    private fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * A malformed body decodes to an empty string instead of ending the read loop.
     */
    private fun decode(text: String): String = try {
        String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8)
    } catch (t: Throwable) {
        ""
    }

    fun close() {
        running = false
        try { socket?.close() } catch (t: Throwable) {}
        try { outbox.shutdownNow() } catch (t: Throwable) {}
    }
}
