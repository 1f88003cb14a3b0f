/*
 * Keeps one WebSocket session to a TV's control path running in a coroutine and reopens it after
 * every drop. It publishes connection state, decoded incoming messages, and busy or lost notices
 * as flows. connectTo starts the loop and cancels any earlier one. While a session is open, the
 * loop stores it so send can write to it, and it clears it when the session ends. After two
 * failures in a row, the loop asks TvByAddress for the TV again: it follows a changed port, or
 * gives up after two probes without an answer.
 */
package com.melvivel.phone

import android.util.Log
import com.melvivel.shared.CONTROL_PATH
import com.melvivel.shared.CastMessage
import com.melvivel.shared.MediaKind
import com.melvivel.shared.Play
import com.melvivel.shared.Status
import com.melvivel.shared.Stop
import com.melvivel.shared.TvStats
import com.melvivel.shared.ZANYAT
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Клиент к телевизору: WebSocket /control, с переподключением. */
class CastClient(
    private val scope: CoroutineScope,
    private val id: String,
) {
    /**
     * The 4000 ms ping interval is shorter than the 5000 ms timeoutMillis set on each session, so
     * a ping goes out inside every timeout window.
     */
    private val http = HttpClient(CIO) {
        install(WebSockets) { pingInterval = 4000 }
    }

    /**
     * Starts as Disconnected. The loop moves it through Connecting, Reconnecting and Connected,
     * and it returns to Disconnected on busy, on lost, or in disconnect().
     */
    private val _connection = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connection: StateFlow<ConnectionState> = _connection

    /**
     * The 64-slot buffer lets the reader emit without suspending while collectors lag by up to 64
     * messages. With no collector at all, emitted messages are dropped.
     */
    private val _incoming = MutableSharedFlow<CastMessage>(extraBufferCapacity = 64)
    val incoming: SharedFlow<CastMessage> = _incoming

    /** Телевизор ответил занято — имя сообщить на экран, не цикл. */
    private val _zanyat = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Both notice flows get their values through tryEmit into a one-slot buffer, which never
     * suspends. A name emitted while nothing is collecting is lost.
     */
    val zanyat: SharedFlow<String> = _zanyat

    /** Телевизор перестал отвечать — сюда приходит его имя, связь закрыта. */
    private val _propal = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val propal: SharedFlow<String> = _propal

    /**
     * job is the running loop, which connectTo and disconnect cancel. session is non-null only
     * while a WebSocket block is running.
     */
    private var job: Job? = null
    private var session: DefaultClientWebSocketSession? = null

    /** Куда подключены сейчас. */
    @Volatile var currentEndpoint: TvEndpoint? = null
        private set

    /**
     * Counts sessions that opened after at least one failed attempt. It is never reset in this
     * class.
     */
    @Volatile var reconnects: Int = 0
        private set

    /**
     * Подключение с авто-реконнектом: разорвалось — ждём и заходим снова.
     * Телевизор занят или дважды не нашёлся по адресу — цикл прекращается.
     */
    fun connectTo(endpoint: TvEndpoint) {
        // Set before launching, so it names the requested TV even while the first attempt is still
        // connecting.
        currentEndpoint = endpoint
        job?.cancel()
        job = scope.launch {
            // failures counts consecutive ended or failed sessions and resets when a session
            // opens. fails counts consecutive probes that returned null and resets when a probe
            // answers. Example: two drops make failures 2, and a null probe makes fails 1. The
            // next drop makes failures 3, and a second null probe makes fails 2, which stops the
            // loop.
            var failures = 0
            var fails = 0
            var target = endpoint
            while (isActive) {
                _connection.value = if (failures == 0) ConnectionState.Connecting(target.name)
                else ConnectionState.Reconnecting(target.name)
                // Reset on each attempt so a busy close from an earlier session cannot stop a
                // later one.
                var busy = false
                try {
                    http.webSocket(
                        host = target.host, port = target.port, path = CONTROL_PATH,
                        request = { url.parameters.append("id", id) },
                    ) {
                        session = this
                        // Таймаут поверх ping-keepalive: пропавшая связь обрывает
                        // сессию, и цикл уходит на переподключение.
                        timeoutMillis = 5_000
                        // A session that opens after a failed one is a reconnect.
                        if (failures > 0) reconnects++
                        failures = 0
                        _connection.value = ConnectionState.Connected(target.name)
                        // The loop ends when the incoming channel closes, which is how a dropped
                        // session reaches the code below.
                        for (frame in incoming) {
                            if (frame is Frame.Text) {
                                val text = frame.readText()
                                // A frame that fails to decode is logged and skipped, and reading
                                // continues.
                                runCatching { decodeMessage(text) }
                                    .onSuccess { msg ->
                                        // Status в журнал не пишем; сводку TvStats — развёрнуто.
                                        if (msg is TvStats) {
                                            val sum = buildString {
                                                // %.1f uses the default locale, so 24.46 prints as
                                                // 24.5, or as 24,5 where the comma is the decimal
                                                // mark.
                                                append("телевизор: показал %.1f кадров/с, выброшено всего %d".format(msg.shownFps, msg.droppedTotal))
                                                if (msg.freezes200 + msg.freezes500 > 0) append(", замирало ${msg.freezes200}×200мс ${msg.freezes500}×500мс, самая долгая ${msg.maxGapMs} мс")
                                                if (msg.latencyMs > 0) append(", задержка +${msg.latencyMs} мс")
                                                if (msg.jitterMs > 0) append(", разброс ${msg.jitterMs} мс")
                                                // Integer division: 1536 bytes shows as 1 КБ, and
                                                // anything from 1 to 1023 bytes shows as 0 КБ.
                                                if (msg.queueBytes > 0) append(", в очереди ${msg.queueBytes / 1024} КБ")
                                                if (msg.audioGaps > 0) append(", провалов звука ${msg.audioGaps}")
                                            }
                                            note(sum)
                                        } else if (msg !is Status) {
                                            Log.i("MelviVel", "<- ${msg::class.simpleName}")
                                        }
                                        // Every decoded message is forwarded, including Status and
                                        // TvStats, which are only kept out of the log.
                                        _incoming.emit(msg)
                                    }
                                    .onFailure { Log.w("MelviVel", "<- не разобрал: ${text.take(120)}") }
                            }
                        }
                        // Причина закрытия «zanyat» — телевизор занят другим телефоном.
                        val reason = runCatching { withTimeoutOrNull(1_000) { closeReason.await() } }.getOrNull()
                        // If the reason does not arrive within 1000 ms, or awaiting it throws,
                        // reason is null. busy then stays false, and the close counts as an
                        // ordinary drop.
                        busy = reason?.message == ZANYAT
                    }
                    // Дождались конца сессии — значит, рвалось.
                    failures++
                } catch (e: Exception) {
                    // A failed connect counts the same as a session that ended.
                    failures++
                }
                // Cleared before any wait so that send drops messages between sessions.
                session = null
                if (busy) {
                    note("телевизор ${target.name} занят другим телефоном — не подключаюсь")
                    currentEndpoint = null
                    _connection.value = ConnectionState.Disconnected
                    _zanyat.tryEmit(target.name)
                    break
                }
                // Every retry and every probe waits 2000 ms first.
                delay(2000)
                // После двух неудач подряд спрашиваем телевизор по адресу:
                // он мог пропасть или сменить порт.
                if (failures >= 2) {
                    // The probe runs on the IO dispatcher with 1500 as its second argument.
                    val found = withContext(Dispatchers.IO) { TvByAddress.ask(target.host, 1500) }
                    if (found == null) {
                        fails++
                        if (fails >= 2) {
                            note("телевизор ${target.name} не отвечает — связь закрыта")
                            currentEndpoint = null
                            _connection.value = ConnectionState.Disconnected
                            _propal.tryEmit(target.name)
                            break
                        }
                    } else {
                        fails = 0
                        if (found.port != target.port) {
                            note("телевизор ${target.host}: порт сменился ${target.port} → ${found.port}, переподключаюсь")
                            // Only the port changes; host and name stay. failures is not reset
                            // here, so if the next attempt also fails, the TV is probed again.
                            target = target.copy(port = found.port)
                            currentEndpoint = target
                        }
                    }
                }
            }
        }
    }

    /**
     * Спрашивает телевизор по адресу [host] и подключается к нему; true — телевизор отозвался.
     */
    suspend fun connectByHost(host: String): Boolean {
        // Unlike the probe in the loop, this call passes no second argument.
        val endpoint = withContext(Dispatchers.IO) { TvByAddress.ask(host) }
        if (endpoint != null) {
            note("телевизор по адресу $host отозвался: «${endpoint.name}», порт ${endpoint.port}")
            // connectTo returns as soon as the loop is launched, so true means only that the TV
            // answered, not that a session is open.
            connectTo(endpoint)
        } else {
            note("телевизор по адресу $host не отозвался")
        }
        return endpoint != null
    }

    /** Дополнение «Камеры»: показать на ТВ поток по ссылке. */
    suspend fun kameraPoslat(ssylka: String, nazvanie: String) = send(Play(ssylka, MediaKind.VIDEO, nazvanie))

    /** Дополнение «Камеры»: остановить показ. */
    suspend fun kameraOstanovit() = send(Stop)

    fun disconnect() {
        // Cancelling the job ends the loop. Clearing session right away makes send do nothing from
        // this point on.
        job?.cancel()
        session = null
        currentEndpoint = null
        _connection.value = ConnectionState.Disconnected
    }

    suspend fun send(msg: CastMessage) {
        // Without a session the message is dropped silently. runCatching also swallows any error
        // from the send itself.
        val s = session ?: return
        runCatching { s.send(encodeMessage(msg)) }
    }
}
