package com.melvivel.shared

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket

/**
 * Sink half of the mirror media channel: listens on an ephemeral port for the
 * sender (our own DataOutputStream framing), hands each packet to [onPacket]
 * on the read thread, and [onClosed] if the stream dies unexpectedly (not on
 * our own [stop]).
 */
class MirrorReceiver(
    private val onPacket: (MirrorPacket) -> Unit,
    private val onClosed: () -> Unit,
) {
    private var serverSocket: ServerSocket? = null
    @Volatile private var client: Socket? = null
    private var thread: Thread? = null
    @Volatile private var running = false

    /** Binds an ephemeral port and starts accepting. Returns the bound port. */
    fun start(): Int {
        val server = ServerSocket(0)
        serverSocket = server
        // Set before the thread starts, or the read loop could exit immediately.
        running = true
        thread = Thread {
            try {
                // Only one sender is accepted; once it disconnects the thread ends without
                // accepting again.
                server.accept().use { socket ->
                    client = socket
                    socket.tcpNoDelay = true
                    // A read stalled over 15 s throws, readMirrorPacket returns null, and onClosed
                    // fires.
                    socket.soTimeout = 15_000
                    val input = DataInputStream(
                        BufferedInputStream(socket.getInputStream(), 256 * 1024)
                    )
                    while (running) {
                        val packet = readMirrorPacket(input) ?: break
                        onPacket(packet)
                    }
                }
            } catch (exception: Exception) {
                if (running) System.err.println("melvivel mirror rx: ${exception.message}")
            } finally {
                if (running) onClosed()
            }
        }.apply {
            name = "melvivel-mirror-rx"
            isDaemon = true
            start()
        }
        return server.localPort
    }

    fun stop() {
        // Cleared before closing the sockets so the exception they raise in the read thread is
        // neither logged nor reported through onClosed.
        running = false
        runCatching { client?.close() }
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Bounded wait; a slow onPacket can outlast it.
        thread?.join(1000)
    }

    internal val isReadThreadAlive: Boolean
        get() = thread?.isAlive == true
}
