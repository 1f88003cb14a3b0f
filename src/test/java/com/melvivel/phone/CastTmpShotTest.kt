package com.melvivel.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melvivel.phone.ui.KastTheme
import com.melvivel.phone.ui.LibraryScreen
import com.melvivel.phone.ui.RemoteScreen
import com.melvivel.shared.MediaKind
import com.melvivel.shared.PlaybackState
import com.melvivel.shared.Status
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CastTmpShotTest {
    private fun shot(name: String, content: @androidx.compose.runtime.Composable () -> Unit) {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { KastTheme { content() } }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("/tmp/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun shots() {
        val items = listOf(
            GalleryItem(1, Uri.parse("content://media/external/video/media/1"), "kino.mp4", MediaKind.VIDEO, 125_000),
            GalleryItem(2, Uri.parse("content://media/external/video/media/2"), "multik s ochen dlinnym nazvaniem.mp4", MediaKind.VIDEO, 3_725_000))
        shot("lib") { LibraryScreen("Гостиная ТВ", mapOf(MediaKind.VIDEO to items), {}, {}, {}, {}, { _, _ -> }) }
        shot("remote") { RemoteScreen(NowPlaying(items[0], items), Status(PlaybackState.PLAYING, 30_000, 125_000, 40), {}, {}, {}, {}, {}, {}, {}, {}) }
    }
}
