/*
 * End-to-end Robolectric tests that run the TV activity's session and the phone's CastClient and
 * CastController in one process over 127.0.0.1. A ContentProvider registered under the "media"
 * authority answers MediaStore queries. polozhit writes bytes to the cache dir and maps a numbered
 * content URI to that file, and Mediateka serves queries and file opens from the map. Setup starts
 * the TV, records every TvScreenState it emits, waits for its control port and connects the
 * client. Each test then launches controller calls on the main-dispatcher scope and polls with
 * zhdat until the TV's state, player or files show the effect.
 */
package com.melvivel.phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.melvivel.shared.MediaKind
import com.melvivel.shared.PlaybackState
import com.melvivel.shared.Status
import com.melvivel.tv.MainActivity as TvActivity
import com.melvivel.tv.TvScreenState
import com.melvivel.tv.TvSession
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's CastClient and CastController against the TV activity, both on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tv = Robolectric.buildActivity(TvActivity::class.java)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Main runs on
     * the Robolectric main looper, so launched work only advances while zhdat idles it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = CastClient(scope, "telefon-test")
    private val cast = CastController(app, scope, client)
    /**
     * Keeps every state the TV session emits, so a test can detect a state that has already been
     * replaced.
     */
    private val tvStates = mutableListOf<TvScreenState>()

    /** The phone's media store: MediaStore rows (id, name, duration) and the files behind them. */
    class Mediateka : ContentProvider() {
        override fun onCreate() = true
        // Adds a row for each stored URI under the queried collection, in insertion order; the
        // trailing "/" keeps a collection from matching another that merely shares its prefix.
        // Every column except DISPLAY_NAME gets the numeric id, so a duration column reads as the
        // id too.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply {
                faily.filter { it.key.toString().startsWith("$uri/") }.forEach { (u, f) ->
                    addRow(p!!.map { if (it == MediaStore.MediaColumns.DISPLAY_NAME) f.name else ContentUris.parseId(u) })
                }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(faily.getValue(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        // Static, so the provider instance Robolectric creates and the test share one map; it is
        // cleared before each test.
        companion object { val faily = linkedMapOf<Uri, File>() }
    }

    private fun polozhit(kolleksiya: Uri, imya: String, bayty: ByteArray) {
        val f = File(app.cacheDir, imya).apply { writeBytes(bayty) }
        // Ids come from the map size, so the five files added in setup get ids 1 to 5 across
        // collections: photos 1 and 2, videos 3 and 4, the song 5.
        Mediateka.faily[ContentUris.withAppendedId(kolleksiya, Mediateka.faily.size + 1L)] = f
    }

    /**
     * Polls uslovie, moving the looper clock 50 ms and sleeping 20 ms of real time between checks,
     * and fails with chto once sekund seconds of wall time have passed.
     */
    private fun zhdat(chto: String, sekund: Int = 10, uslovie: () -> Boolean) {
        val konec = System.currentTimeMillis() + sekund * 1000
        while (!uslovie()) {
            assertTrue("не дождался: $chto", System.currentTimeMillis() < konec)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun load(kind: MediaKind): List<GalleryItem> {
        var items: List<GalleryItem>? = null
        // The null check tells a finished load from one still running.
        scope.launch { items = MediaRepository(app).load(kind) }
        zhdat("медиатека $kind") { items != null }
        return items!!
    }

    @Before
    fun podklyuchit() {
        Mediateka.faily.clear()
        Robolectric.setupContentProvider(Mediateka::class.java, "media")
        polozhit(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "more.jpg", byteArrayOf(1, 2, 3))
        polozhit(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "gory.jpg", byteArrayOf(4, 5))
        polozhit(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "kino.mp4", ByteArray(64))
        polozhit(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "multik.mp4", ByteArray(64))
        polozhit(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "pesnya.mp3", ByteArray(64))
        // Zeroing controlPort lets the wait below see when the newly started TV session has
        // published its port.
        TvSession.controlPort = 0
        tv.setup()
        // Collects in the activity's lifecycleScope, so collection ends when the TV activity is
        // destroyed.
        tv.get().lifecycleScope.launch { tv.get().session.state.collect { tvStates += it } }
        zhdat("канал ТВ") { TvSession.controlPort != 0 }
        client.connectTo(TvEndpoint("ТВ", "127.0.0.1", TvSession.controlPort))
        zhdat("связь с ТВ") { client.connection.value is ConnectionState.Connected }
    }

    @After
    fun otklyuchit() {
        cast.release()
        client.disconnect()
        scope.cancel()
        tv.pause().stop().destroy()
    }

    private fun tvState() = tv.get().session.state.value

    @Test
    fun galleryItemsShowAndPlayOnTv() {
        val foto = load(MediaKind.PHOTO)
        // The order follows the provider's insertion order.
        assertEquals(listOf("more.jpg", "gory.jpg"), foto.map { it.title })
        // «Показать все по очереди»: the first photo, then the slideshow goes on by itself.
        scope.launch { cast.playLibraryTrack(MediaKind.PHOTO) }
        zhdat("фото на ТВ") { tvState() is TvScreenState.Photo }
        val url = (tvState() as TvScreenState.Photo).url
        assertTrue(url, url.startsWith("http://127.0.0.1:"))
        // The URL the TV got must be on the loopback host and must serve exactly the first photo's
        // bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(url).readBytes())
        zhdat("слайд-шоу листает") { (tvState() as? TvScreenState.Photo)?.title == "gory.jpg" }
        // The queue has ended: the slideshow stops on the last photo.
        zhdat("слайд-шоу кончилось") { cast.nowPlaying.value?.slideshow == false }
        assertEquals("gory.jpg", (tvState() as TvScreenState.Photo).title)

        scope.launch { cast.playLibraryTrack(MediaKind.VIDEO) }
        // Looked up in tvStates rather than the current state, so a state that has already been
        // replaced still counts.
        zhdat("видео на ТВ") { TvScreenState.Video("kino.mp4") in tvStates }
        val audio = load(MediaKind.AUDIO)
        scope.launch { cast.cast(audio[0], audio) }
        zhdat("музыка на ТВ") { TvScreenState.Audio("pesnya.mp3") in tvStates }
        assertEquals(audio[0], cast.nowPlaying.value?.item)
    }

    @Test
    fun remoteControlsReachTv() {
        val video = load(MediaKind.VIDEO)
        scope.launch { cast.cast(video[0], video) }
        zhdat("видео на ТВ") { TvScreenState.Video("kino.mp4") in tvStates }
        val player = tv.get().session.player
        scope.launch { cast.togglePlay(Status(PlaybackState.PLAYING, 0, 0, 50)) }
        zhdat("пауза") { !player.playWhenReady }
        scope.launch { cast.togglePlay(null) }
        zhdat("продолжить") { player.playWhenReady }
        scope.launch { cast.seek(1_500) }
        zhdat("перемотка") { player.currentPosition == 1_500L }
        val audio = app.getSystemService(AudioManager::class.java)!!
        scope.launch { cast.setVolume(40) }
        zhdat("громкость") {
            // The expected index is 40 percent of the stream's maximum with integer division; with
            // a maximum of 15 that is 600 / 100 = 6.
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100
        }
        scope.launch { cast.next() }
        zhdat("следующий") { TvScreenState.Video("multik.mp4") in tvStates }
        // Cleared so the wait for kino.mp4 below cannot match the entry recorded by the first
        // cast.
        tvStates.clear()
        scope.launch { cast.prev() }
        zhdat("предыдущий") { TvScreenState.Video("kino.mp4") in tvStates }
        scope.launch { cast.stop() }
        // An empty player playlist marks the stop; the assertions that follow also require the TV
        // idle and nothing playing on the phone.
        zhdat("стоп") { player.mediaItemCount == 0 }
        assertTrue(tvState() is TvScreenState.Idle)
        assertNull(cast.nowPlaying.value)
    }

    @Test
    fun sentFileLandsInPolucheno() {
        // The first key is more.jpg with three bytes, so a received length of 3 marks the transfer
        // as complete.
        val f = Mediateka.faily.keys.first()
        scope.launch { cast.sendFile(f, "otchet.pdf") }
        // The file must land under the TV activity's external files dir, in a folder named
        // "Получено".
        val poluchen = File(tv.get().getExternalFilesDir(null), "Получено/otchet.pdf")
        zhdat("файл на ТВ") { poluchen.length() == 3L }
        assertArrayEquals(byteArrayOf(1, 2, 3), poluchen.readBytes())
    }
}
