/*
 * Runs an embedded CIO WebSocket server that keeps at most one control session at a time, greets
 * it with Hello, and passes each decoded text frame to onMessage. The session and its id are kept
 * in current and currentId. The connect handler updates them under a lock on current. The send
 * method and the handler's finally block read or clear current without that lock. start must run
 * before send can reach a client, and stop shuts the engine down.
 */
package com.melvivel.shared

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send

import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

class ControlServer(
    private val deviceName: String,
    private val screenLongSide: Int = 0,
    private val screenShortSide: Int = 0,
    private val chastoty: List<Float> = emptyList(),
    private val onMessage: suspend (CastMessage) -> Unit,
    private val onClientChange: (Boolean) -> Unit = {},
) {
    private var engine: ApplicationEngine? = null
    private val current = AtomicReference<WebSocketServerSession?>(null)

    // Read and written only while holding the lock on current, so it stays paired with the stored
    // session; it is not reset when that session ends.
    @Volatile private var currentId: String = ""

    suspend fun start(port: Int = 0): Int {
        val server = embeddedServer(CIO, port = port) {
            install(WebSockets) {
                pingPeriod = Duration.ofSeconds(2)
                timeout = Duration.ofSeconds(5)
            }
            routing {
                webSocket(CONTROL_PATH) {
                    val id = call.request.queryParameters["id"].orEmpty()
                    // Если подключён клиент с другим id, новый отклоняется;
                    // иначе новая сессия становится текущей, а старая закрывается.
                    var busy = false
                    // The lock makes the check and the swap one atomic step across concurrent
                    // connects: with session "a" connected, a new "a" replaces it, while a new "b"
                    // is turned away.
                    val toClose = synchronized(current) {
                        val old = current.get()
                        if (old != null && currentId != id) {
                            busy = true
                            null
                        } else {
                            current.set(this)
                            currentId = id
                            old
                        }
                    }
                    if (busy) {
                        // The handler returns before onClientChange or Hello, so a rejected client
                        // leaves the shared state untouched.
                        close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, ZANYAT))
                        return@webSocket
                    }
                    toClose?.close(CloseReason(CloseReason.Codes.NORMAL, "replaced"))
                    onClientChange(true)
                    // После подключения первым отправляется приветствие.
                    send(
                        encodeMessage(
                            Hello(
                                PROTOCOL_VERSION, deviceName,
                                screenLongSide, screenShortSide, chastoty,
                            ),
                        ),
                    )
                    try {
                        for (frame in incoming) {
                            if (frame is Frame.Text) {
                                // Нечитаемые сообщения пропускаются.
                                runCatching { decodeMessage(frame.readText()) }
                                    .onSuccess { onMessage(it) }
                            }
                        }
                    } finally {
                        // compareAndSet clears current only if this session is still stored, so a
                        // replaced session that ends later neither clears its successor nor
                        // reports a disconnect.
                        if (current.compareAndSet(this, null)) onClientChange(false)
                    }
                }
            }
        }.start(wait = false)
        engine = server
        // With port 0 a free port is chosen at bind time; the actual bound port is read back from
        // the first connector and returned.
        return server.resolvedConnectors().first().port
    }

    suspend fun send(message: CastMessage) {
        val s = current.get() ?: return
        runCatching { s.send(encodeMessage(message)) } // ошибки отправки пропускаются
    }

    fun stop() {
        engine?.stop(500, 1000)
        engine = null
    }
}
