package com.melvivel.shared

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Client half of the mirror media channel. Writes one packet at a time and
 * flushes after each to keep per-packet latency low.
 */
class MirrorSender(host: String, port: Int, bufferBytes: Int = 256 * 1024) {
    private val socket = Socket()
    private val out: DataOutputStream

    init {
        socket.tcpNoDelay = true
        // A failure to resize the send buffer is not fatal.
        runCatching { socket.sendBufferSize = bufferBytes }
        // Throws from the constructor if not connected within 5 s.
        socket.connect(InetSocketAddress(host, port), 5000)
        out = DataOutputStream(BufferedOutputStream(socket.getOutputStream(), bufferBytes))
    }

    /** Toggles Nagle's algorithm on the socket; failures are ignored. */
    fun setNoDelay(value: Boolean) {
        runCatching { socket.setTcpNoDelay(value) }
    }

    /**
     * Serialises concurrent callers so one packet's header and payload never interleave with
     * another's.
     */
    @Synchronized
    fun send(p: MirrorPacket) {
        writeMirrorPacket(out, p)
        out.flush()
    }

    /**
     * Close errors are swallowed and Unit is returned.
     */
    fun close() = runCatching { socket.close() }.let { }
}
