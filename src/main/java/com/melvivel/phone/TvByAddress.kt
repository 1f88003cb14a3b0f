package com.melvivel.phone

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/**
 * Находит телевизор по введённому адресу.
 *
 * Порядок обычный: сначала дешёвый способ (GET /port на служебном порту
 * телевизора), и уже после — запрос mDNS напрямую по адресу.
 */
object TvByAddress {

    /** Порт служебной странички телевизора. */
    private const val DVERTSA_PORT = 8099
    /** Стандартный порт mDNS. */
    private const val MDNS_PORT = 5353
    private const val SERVICE = "_melvivel._tcp.local"

    /**
     * Стучится на адрес и возвращает телевизор, либо null если по адресу никто
     * не отвечает как MelviVel. Вызывать только из фонового потока.
     */
    fun ask(host: String, timeoutMs: Int = 5000): TvEndpoint? {
        // 1. Спросить сам телевизор о его порте.
        cherezDvertsu(host)?.let { return it }
        // 2. Запасной — прямой mDNS по адресу.
        cherezObyavlenie(host, timeoutMs)?.let { return it }
        return null
    }

    /**
     * Any failure, including a refused connection, a timeout or an error status, gives null so ask
     * falls back to mDNS.
     */
    private fun cherezDvertsu(host: String): TvEndpoint? = runCatching {
        val conn = (URL("http://$host:$DVERTSA_PORT/port").openConnection() as HttpURLConnection)
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        val text = conn.inputStream.bufferedReader().use { it.readText() }.trim()
        val port = text.toIntOrNull()
        conn.disconnect()
        if (port == null || port !in 1..65535) return@runCatching null
        val name = (spr(host, "imya") ?: spr(host, "version")) ?: host
        TvEndpoint(name.ifBlank { host }, host, port)
    }.getOrNull()

    private fun spr(host: String, path: String): String? = runCatching {
        val conn = (URL("http://$host:$DVERTSA_PORT/$path").openConnection() as HttpURLConnection)
        conn.connectTimeout = 2000
        conn.readTimeout = 2000
        conn.inputStream.bufferedReader().use { it.readText() }.trim().ifBlank { null }
    }.getOrNull()

    private fun cherezObyavlenie(host: String, timeoutMs: Int): TvEndpoint? = runCatching {
        DatagramSocket().use { sock ->
            sock.soTimeout = timeoutMs
            val query = buildQuery()
            sock.send(DatagramPacket(query, query.size, InetAddress.getByName(host), MDNS_PORT))
            val resp = ByteArray(9000)
            val pkt = DatagramPacket(resp, resp.size)
            // Only the first datagram is examined; a timeout throws and becomes null.
            sock.receive(pkt)
            parse(resp, pkt.length, host)
        }
    }.getOrNull()

    private fun buildQuery(): ByteArray {
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.writeShort(0x4242) // id
        d.writeShort(0)      // flags: обычный запрос
        d.writeShort(1)      // qd
        d.writeShort(0); d.writeShort(0); d.writeShort(0) // an/ns/ar
        for (l in SERVICE.split('.').filter { it.isNotEmpty() }) {
            d.writeByte(l.length); d.write(l.toByteArray(Charsets.UTF_8))
        }
        d.writeByte(0)
        d.writeShort(12)     // PTR
        // Class IN with the top bit set, which in mDNS asks for a unicast reply, so the answer
        // reaches this socket rather than only the multicast group.
        d.writeShort(0x8001) // IN + unicast
        return out.toByteArray()
    }

    /**
     * Достаёт из mDNS-ответа имя и порт: порт — из записи с типом 33,
     * а имя — просто из читаемого текста в пакете.
     */
    private fun parse(buf: ByteArray, len: Int, host: String): TvEndpoint? {
        // Порт — два байта, начиная через 14 байт после типа 33 (класс, TTL, длина,
        // приоритет и вес идут раньше).
        var port = 0
        var i = 0
        // Tries every byte offset for the value 33; the bound keeps i + 15, the last byte read,
        // inside the received length.
        while (i + 12 < len) {
            val t = ((buf[i].toInt() and 255) shl 8) or (buf[i + 1].toInt() and 255)
            if (t == 33 && i + 15 < len) {
                val pOff = i + 14
                port = ((buf[pOff].toInt() and 255) shl 8) or (buf[pOff + 1].toInt() and 255)
                if (port in 1..65535) break
            }
            i += 1
        }
        // Two non-zero bytes always fall in 1..65535, so zero means no offset gave a port.
        if (port == 0) return null
        // Имя — просто читаемой строкой из пакета.
        val text = String(buf, 0, len, Charsets.ISO_8859_1)
        val marker = "MelviVel "
        val idx = text.indexOf(marker)
        val name = if (idx >= 0) {
            var tail = text.substring(idx)
            for (j in tail.indices) {
                val c = tail[j]
                // Cuts at the first control or non-ASCII byte, such as the next label's length:
                // "MelviVel Kitchen" followed by 0x05 keeps "MelviVel Kitchen", shown as
                // "Kitchen".
                if (c.code < 0x20 || c.code >= 0x7F) { tail = tail.substring(0, j); break }
            }
            tail.trim()
        } else ""
        val display = name.ifEmpty { host }
        return TvEndpoint(display.removePrefix("MelviVel ").trim(), host, port)
    }
}
