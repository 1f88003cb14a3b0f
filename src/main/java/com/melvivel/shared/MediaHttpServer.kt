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
