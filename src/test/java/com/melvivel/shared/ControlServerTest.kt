/*
 * Starts a ControlServer on a free port and connects two websocket clients to /control with
 * different id parameters. The first client receives a Hello as its first frame. While that first
 * session stays open, the server closes the second session with the reason zanyat.
 */
package com.melvivel.shared

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ControlServerTest {
    @Test
    fun aSecondPhoneIsTurnedAwayBusy() = runBlocking {
        val server = ControlServer("ТВ", onMessage = {})
        val port = server.start()
        val http = HttpClient(CIO) { install(WebSockets) }
        try {
            http.webSocket(host = "127.0.0.1", port = port, path = "/control",
                request = { url.parameters.append("id", "a") }) {
                assertTrue(decodeMessage((incoming.receive() as Frame.Text).readText()) is Hello)
                val vtoroy = http.webSocketSession(host = "127.0.0.1", port = port, path = "/control") {
                    url.parameters.append("id", "b")
                }
                // The check runs inside the first session's block, so the first client is still
                // connected when the second is refused.
                assertEquals("zanyat", vtoroy.closeReason.await()?.message)
            }
        } finally {
            // The client and then the server are closed in finally, so the port is released even
            // after a failed check.
            http.close()
            server.stop()
        }
    }
}
