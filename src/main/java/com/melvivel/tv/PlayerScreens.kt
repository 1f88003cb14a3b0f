/*
 * Provides full-screen Compose screens for playing video, audio, photos and a mirrored screen.
 * Video and audio wrap an ExoPlayer in a PlayerView with its controls hidden. Photos load from a
 * URL through Coil. The mirror screen draws a MirrorPlayer onto a SurfaceView. The surface is
 * handed to the player when the surface is created and taken back when it is destroyed, and its
 * size follows the player's videoSize flow. The caller owns each player and picks which screen to
 * show.
 */
package com.melvivel.tv

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/**
 * The factory runs only when the view is created, so the player is bound once; hiding the
 * controller leaves just the video output on black.
 */
@Composable
fun VideoScreen(player: ExoPlayer) {
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                useController = false
                this.player = player
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black),
    )
}

@Composable
fun AudioScreen(player: ExoPlayer, title: String) {
    // The Box stacks its children, so the title drawn after the player view sits on top of it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0F2C5C))) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    // With no default artwork and a see-through shutter, audio without embedded
                    // art leaves the blue background and title visible.
                    setDefaultArtwork(null)
                    // A transparent shutter lets the Box's blue fill show through before the first
                    // frame and for audio-only media.
                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // The note symbol prefixes the title, placed 48dp above the bottom edge.
        Text(
            text = "♪  $title",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp),
            color = Color.White,
            fontSize = 28.sp,
        )
    }
}

@Composable
fun PhotoScreen(url: String) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // AsyncImage fetches the URL asynchronously and scales the image to fit by default, so any
        // uncovered area shows the black Box.
        AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Зеркало экрана; в демо-режиме поверх — крупный наклонённый водяной знак.
 */
@Composable
fun MirrorScreen(player: MirrorPlayer, demo: Boolean) {
    // key(player): при смене плеера SurfaceView создаётся заново и поверхность
    // привязывается к новому плееру.
    // Соотношение сторон берётся из размера видео источника.
    val size by player.videoSize.collectAsState()
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        key(player) {
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        // The player renders only while the surface exists: it attaches on
                        // creation and detaches on destruction. surfaceChanged is left empty
                        // because sizing comes from the aspectRatio modifier.
                        holder.addCallback(object : SurfaceHolder.Callback {
                            override fun surfaceCreated(h: SurfaceHolder) {
                                player.attachSurface(h.surface)
                            }
                            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
                            override fun surfaceDestroyed(h: SurfaceHolder) {
                                player.detachSurface()
                            }
                        })
                    }
                },
                modifier = Modifier.aspectRatio(size.first.toFloat() / size.second),
            )
        }
        if (demo) {
            // The watermark font scales with the available width, e.g. 960dp wide gives 120dp
            // converted to sp. softWrap false with maxLines 1 keeps it on one rotated line.
            val fontSize = with(LocalDensity.current) { (maxWidth / 8).toSp() }
            Text(
                text = "MelviVel Демо",
                modifier = Modifier.align(Alignment.Center).rotate(-30f),
                color = Color.White.copy(alpha = 0.30f),
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
