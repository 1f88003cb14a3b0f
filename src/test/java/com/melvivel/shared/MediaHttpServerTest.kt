/*
 * Registers a 1000-byte source under the name f with a MediaHttpServer and fetches /media/f over
 * HttpURLConnection with a Range header. It checks the 206 reply with its Content-Range and bytes,
 * and the 416 reply for a range that starts at the end.
 */
package com.melvivel.shared

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MediaHttpServerTest {
    /**
     * Byte i holds i as a wrapped signed byte, so a slice shows where it was cut from.
     */
    private val bytes = ByteArray(1000) { it.toByte() }

    @Test
    fun aRangeGetsItsBytesAndABadRangeItsError() {
        val server = MediaHttpServer()
        server.register("f", object : MediaStreamSource {
            override val length = bytes.size.toLong()
            override val contentType = "video/mp4"
            // ByteArrayInputStream stops at the array's end, so a length of bytes.size after any
            // offset serves the rest of the data.
            override fun open(offset: Long) = ByteArrayInputStream(bytes, offset.toInt(), bytes.size)
        })
        val port = runBlocking { server.start() }
        try {
            fun get(range: String) = (URL("http://127.0.0.1:$port/media/f").openConnection() as HttpURLConnection)
                .apply { setRequestProperty("Range", range) }
            // The range bytes=100-199 is inclusive: it covers 100 bytes, which is what
            // copyOfRange(100, 200) yields.
            val part = get("bytes=100-199")
            assertEquals(206, part.responseCode)
            assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(100, 200), part.inputStream.readBytes())
            // Offset 1000 equals the length, so no byte exists there, and the reply gives the full
            // length after the star.
            val bad = get("bytes=1000-")
            assertEquals(416, bad.responseCode)
            assertEquals("bytes */1000", bad.getHeaderField("Content-Range"))
        } finally {
            server.stop()
        }
    }
}
