/*
 * Starts the TV MainActivity under Robolectric and talks to it as a phone would. telefon reads the
 * control port from the HTTP endpoint on 8099 and opens the /control websocket with Ktor's client.
 * Each test sends encoded CastMessages and waits in idleUntil until the session's state, notice or
 * reply shows their effect. idleUntil alternates turning the main looper with short sleeps, so
 * work on other threads can progress between looks.
 */
package com.melvivel.tv

import android.os.Looper
import com.melvivel.shared.CastMessage
import com.melvivel.shared.MediaKind
import com.melvivel.shared.MirrorReady
import com.melvivel.shared.MirrorStart
import com.melvivel.shared.Notice
import com.melvivel.shared.Play
import com.melvivel.shared.ShowPhoto
import com.melvivel.shared.Stop
import com.melvivel.shared.decodeMessage
import com.melvivel.shared.encodeMessage
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TV activity as a phone sees it: messages through the control websocket into the TV's state. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test builds its own activity
     * here; stop tears it down.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val session = controller.get().session
    private val http = HttpClient(CIO) { install(WebSockets) }

    @After
    fun stop() {
        http.close()
        controller.pause().stop().destroy()
    }

    private fun idleUntil(what: String, cond: () -> Boolean) {
        val konec = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // Once 10 s have passed, check throws with the name of what was awaited.
            check(System.currentTimeMillis() < konec) { "not reached: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Connects as a phone on the control port that :8099/port names. */
    private fun telefon(block: suspend DefaultClientWebSocketSession.() -> Unit) = runBlocking {
        var port = 0
        // The endpoint may not answer yet, so it is polled. A failed request or an unparsable body
        // counts as 0 and is tried again.
        idleUntil(":8099/port") {
            port = runCatching { URL("http://127.0.0.1:8099/port").readText().toInt() }.getOrDefault(0)
            port != 0
        }
        http.webSocket(host = "127.0.0.1", port = port, path = "/control",
            request = { url.parameters.append("id", "test") }) { block() }
    }

    private suspend fun DefaultClientWebSocketSession.skazat(msg: CastMessage) = send(encodeMessage(msg))

    @Test
    fun playThenStop() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { molchit ->
        // A server that never answers keeps the player loading, so the state stays on the video.
        val url = "http://127.0.0.1:${molchit.localPort}/kino.mp4"
        telefon {
            skazat(Play(url, MediaKind.VIDEO, "Кино"))
            idleUntil("video") { session.state.value == TvScreenState.Video("Кино") }
            // The player's current item must carry the exact URL that was sent.
            assertEquals(url, session.player.currentMediaItem?.localConfiguration?.uri.toString())
            skazat(Stop)
            // After Stop, the state returns to Idle with the device name and true, and the player
            // holds no item.
            idleUntil("idle") { session.state.value == TvScreenState.Idle(session.deviceName, true) }
            assertEquals(null, session.player.currentMediaItem)
        }
    }

    @Test
    fun photoAndNotice() = telefon {
        skazat(ShowPhoto("http://127.0.0.1:1/foto.jpg", "Море"))
        idleUntil("photo") { session.state.value == TvScreenState.Photo("http://127.0.0.1:1/foto.jpg", "Море") }
        skazat(Notice("Файл получен", 1000))
        idleUntil("notice") { session.notice.value == "Файл получен" }
        // Advancing the looper clock 1100 ms, past the 1000 ms given in the Notice, brings the
        // notice back to an empty string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals("", session.notice.value)
    }

    @Test
    fun mirrorStartIsAnsweredWithTheSignallingPort() = telefon {
        skazat(MirrorStart(1280, 720, demo = true))
        var otvet: CastMessage? = null
        // Replies are read without blocking, so the looper keeps turning between looks. Any
        // earlier reply is decoded and then replaced by the next one.
        idleUntil("mirrorReady") {
            incoming.tryReceive().getOrNull()?.let { otvet = decodeMessage((it as Frame.Text).readText()) }
            otvet is MirrorReady
        }
        // The reply names port 8100, and the mirror player takes its video size from MirrorStart,
        // here 1280 by 720.
        assertEquals(MirrorReady(8100), otvet)
        val mirror = session.state.value as TvScreenState.Mirror
        assertEquals(1280 to 720, mirror.player.videoSize.value)
    }
}
