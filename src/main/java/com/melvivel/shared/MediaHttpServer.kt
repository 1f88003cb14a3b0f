package com.melvivel.shared

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondOutputStream
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Ktor CIO server that serves registered [MediaStreamSource]s as HTTP resources with:
 *  - `Content-Length`
 *  - HTTP `Range` / 206 support
 *  - streaming from the source (never materialised into memory)
 */
class MediaHttpServer {
    /**
     * Request handlers read this map while register or clear may run on other threads.
     */
    private val sources = ConcurrentHashMap<String, MediaStreamSource>()
    private var engine: ApplicationEngine? = null

    /** Registers [source] under [id], which is used in the URL `/media/{id}`. */
    fun register(id: String, source: MediaStreamSource) {
        sources[id] = source
    }

    /** Drops all registered sources. */
    fun clear() {
        sources.clear()
    }

    /** Starts the server on [port] (0 = ephemeral) and returns the bound port. */
    suspend fun start(port: Int = 0): Int {
        val server =
            embeddedServer(CIO, port = port) {
                routing {
                    get("/media/{id}") {
                        val source =
                            call.parameters["id"]?.let { sources[it] }
                                ?: return@get call.respond(HttpStatusCode.NotFound)
                        val rangeHeader = call.request.header(HttpHeaders.Range)

                        // Sent on 200 and 416 responses too, so clients know they may seek.
                        call.response.header(HttpHeaders.AcceptRanges, "bytes")
                        val spec = parseRange(rangeHeader, source.length)
                        when (spec) {
                            is RangeSpec.Unsatisfiable -> {
                                // The `*` form gives the total length so the client can retry with
                                // a valid range.
                                call.response.header(HttpHeaders.ContentRange, "bytes */${source.length}")
                                call.respond(HttpStatusCode.RequestedRangeNotSatisfiable)
                            }

                            is RangeSpec.Range -> {
                                val start = spec.start
                                val end = spec.endIncl
                                // The end is inclusive: bytes 0-99 is 100 bytes. An empty resource
                                // gives Range(0, -1), so the count is 0.
                                val count = end - start + 1
                                val status =
                                    if (rangeHeader != null) {
                                        call.response.header(HttpHeaders.ContentRange, "bytes $start-$end/${source.length}")
                                        HttpStatusCode.PartialContent
                                    } else {
                                        HttpStatusCode.OK
                                    }
                                call.respondOutputStream(
                                    contentType = ContentType.parse(source.contentType),
                                    status = status,
                                    contentLength = count,
                                ) {
                                    // Copying stops at count, so the body never exceeds the
                                    // declared contentLength. The stream is closed afterwards.
                                    source.open(start).use { input -> copyLimited(input, this, count) }
                                }
                            }
                        }
                    }
                }
            }
        engine = server
        // Connectors resolve only after the start, so the port is read after this call.
        server.start(wait = false)
        // With port 0 the OS picks a free port, and this returns the one actually bound.
        return server.resolvedConnectors().first().port
    }

    /** Stops the server. */
    fun stop() {
        // Waits 500 ms for in-flight requests, then forces a stop at 1000 ms.
        engine?.stop(500, 1_000)
        engine = null
    }
}

/**
 * Parses an HTTP `Range` header against a known total [length]. Only the first byte range is
 * used; a missing or non-`bytes=` header yields the whole resource, and a malformed or
 * out-of-bounds range yields [RangeSpec.Unsatisfiable].
 */
fun parseRange(
    header: String?,
    length: Long,
): RangeSpec {
    if (header == null || !header.startsWith("bytes=")) {
        // An empty resource yields Range(0, -1), which becomes a zero-length 200.
        return if (length <= 0) RangeSpec.Range(0, -1) else RangeSpec.Range(0, length - 1)
    }
    // Any byte range on an empty resource is unsatisfiable.
    if (length <= 0) return RangeSpec.Unsatisfiable
    // Multi-range requests are reduced to their first range.
    val spec = header.removePrefix("bytes=").substringBefore(',').trim()
    val start: Long
    val end: Long
    when {
        spec.startsWith("-") -> {
            val suffix = spec.substring(1).toLongOrNull()
            if (suffix == null || suffix <= 0) return RangeSpec.Unsatisfiable
            // Length 1000 with "-200" gives 800-999. A suffix longer than the resource yields the
            // whole resource.
            start = (length - suffix).coerceAtLeast(0)
            end = length - 1
        }

        else -> {
            start = spec.substringBefore('-').toLongOrNull() ?: return RangeSpec.Unsatisfiable
            // An open end such as "500-" runs to the last byte.
            end = spec.substringAfter('-').toLongOrNull() ?: (length - 1)
        }
    }
    if (start < 0 || end < start || start >= length) return RangeSpec.Unsatisfiable
    // Length 1000 with "0-5000" is clamped to 0-999.
    return RangeSpec.Range(start, end.coerceAtMost(length - 1))
}

/** Copies at most [count] bytes from [input] to [out] without closing either stream. */
internal fun copyLimited(
    input: InputStream,
    out: OutputStream,
    count: Long,
) {
    val buffer = ByteArray(64 * 1024)
    var remaining = count
    while (remaining > 0) {
        // A read never requests more than the bytes still owed.
        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
        if (read < 0) break
        out.write(buffer, 0, read)
        remaining -= read
    }
}
