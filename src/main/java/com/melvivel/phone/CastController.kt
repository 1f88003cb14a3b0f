package com.melvivel.phone

import android.content.Context
import android.net.Uri
import java.net.Inet4Address
import java.net.NetworkInterface

import com.melvivel.shared.MediaHttpServer
import com.melvivel.shared.MediaKind
import com.melvivel.shared.Pause
import com.melvivel.shared.Play
import com.melvivel.shared.PlaybackState
import com.melvivel.shared.Resume
import com.melvivel.shared.Seek
import com.melvivel.shared.SendFile
import com.melvivel.shared.SetVolume
import com.melvivel.shared.ShowPhoto
import com.melvivel.shared.Status
import com.melvivel.shared.Stop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Кладёт выбранный из галереи файл в MediaHttpServer и объявляет его ТВ. */
class CastController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: CastClient,
) {
    // HTTP-сервер запускается лениво, при первой отправке; порт запоминается до release().
    private val http = MediaHttpServer()
    private var port: Int? = null

    private val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    val nowPlaying: StateFlow<NowPlaying?> = _nowPlaying

    private var slideshowJob: Job? = null

    /**
     * Starts the server once; later calls reuse the stored port.
     */
    private suspend fun ensurePort(): Int = port ?: http.start().also { port = it }

    /** Отправляет на ТВ видео с камеры по готовой ссылке. */
    suspend fun castKamera(ssylka: String, nazvanie: String) {
        client.send(Play(ssylka, MediaKind.VIDEO, nazvanie))
    }

    /** Отдаёт элемент галереи через HTTP-сервер и показывает его на ТВ; queue нужна для next/prev. */
    suspend fun cast(item: GalleryItem, queue: List<GalleryItem>) {
        val port = ensurePort()
        // With no LAN IPv4, nothing is sent and nowPlaying stays unchanged, though the server is
        // already started.
        val ip = localIpv4() ?: return
        http.register(item.id.toString(), ContentResolverSource(context, item.uri))
        val url = "http://$ip:$port/media/${item.id}"
        val msg = if (item.kind == MediaKind.PHOTO) ShowPhoto(url, item.title) else Play(url, item.kind, item.title)
        client.send(msg)
        // The slideshow flag carries over only if it was already on and the new item is a photo; a
        // video or a first cast clears it.
        _nowPlaying.value = NowPlaying(item, queue, _nowPlaying.value?.slideshow == true && item.kind == MediaKind.PHOTO)
    }

    /** Весь раздел медиатеки с первого элемента; фото дальше листает слайд-шоу, остальное — «Следующий». */
    suspend fun playLibraryTrack(kind: MediaKind) {
        val all = MediaRepository(context).load(kind)
        cast(all.firstOrNull() ?: return, all)
        if (kind == MediaKind.PHOTO && _nowPlaying.value?.slideshow != true) toggleSlideshow()
    }

    suspend fun togglePlay(status: Status?) {
        // A null status, or any state other than PLAYING, sends Resume, so unknown state resumes.
        client.send(if (status?.state == PlaybackState.PLAYING) Pause else Resume)
    }

    // pos goes into Seek as given, with no range check here.
    suspend fun seek(pos: Long) = client.send(Seek(pos))

    // v is sent unchanged, with no range check here.
    suspend fun setVolume(v: Int) = client.send(SetVolume(v))

    /** Отдаёт произвольный файл через HTTP-сервер и шлёт ТВ SendFile со ссылкой и именем файла. */
    suspend fun sendFile(uri: Uri, name: String) {
        val port = ensurePort()
        val ip = localIpv4() ?: return
        val id = "file_${System.currentTimeMillis()}"
        http.register(id, ContentResolverSource(context, uri))
        client.send(SendFile("http://$ip:$port/media/$id", name))
    }

    /** Соседний элемент в той же очереди. */
    suspend fun next() = step(+1)
    suspend fun prev() = step(-1)

    private suspend fun step(delta: Int) {
        val np = _nowPlaying.value ?: return
        // If the current item is not in the queue, i is -1, so next() gets queue[0] and prev()
        // gets nothing.
        val i = np.queue.indexOfFirst { it.id == np.item.id }
        val target = np.queue.getOrNull(i + delta) ?: return
        cast(target, np.queue)
        // Авто-листание живёт поверх ручного: вручную нажал стрелку — таймер
        // перезапускается от новой точки.
        if (_nowPlaying.value?.slideshow == true) {
            // Cancel before relaunching so only one loop advances the queue.
            slideshowJob?.cancel()
            startSlideshowLoop()
        }
    }

    /** Включает или выключает авто-листание раз в 5с. */
    fun toggleSlideshow() {
        val np = _nowPlaying.value ?: return
        if (np.slideshow) {
            slideshowJob?.cancel()
            slideshowJob = null
            _nowPlaying.value = np.copy(slideshow = false)
            return
        }
        _nowPlaying.value = np.copy(slideshow = true)
        startSlideshowLoop()
    }

    private fun startSlideshowLoop() {
        slideshowJob = scope.launch {
            while (isActive) {
                delay(5_000)
                val current = _nowPlaying.value ?: break
                val i = current.queue.indexOfFirst { it.id == current.item.id }
                // Очередь кончилась — листание останавливается, последний элемент остаётся на экране.
                val next = current.queue.getOrNull(i + 1) ?: break
                cast(next, current.queue)
            }
            // Reached only through break; cancellation throws out of delay and skips this line.
            _nowPlaying.value = _nowPlaying.value?.copy(slideshow = false)
        }
    }

    suspend fun stop() {
        slideshowJob?.cancel()
        slideshowJob = null
        // Sends Stop whatever the current playback state is.
        client.send(Stop)
        // A null value makes next, prev and toggleSlideshow return without effect.
        _nowPlaying.value = null
    }

    /** Останавливает листание и HTTP-сервер, забывает зарегистрированные файлы. */
    fun release() {
        slideshowJob?.cancel()
        slideshowJob = null
        http.clear()
        http.stop()
        // Clearing the port makes the next cast or sendFile start the server again.
        port = null
    }
}

/**
 * IPv4-адрес телефона в локальной сети: первый site-local адрес на поднятом
 * не-loopback интерфейсе, либо null. Настройка `-Dmelvivel.ip=...` задаёт адрес сама.
 */
fun localIpv4(): String? = System.getProperty("melvivel.ip") ?:
    NetworkInterface.getNetworkInterfaces().iterator().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.iterator().asSequence() }
        .filterIsInstance<Inet4Address>()
        .firstOrNull { it.isSiteLocalAddress }
        ?.hostAddress
