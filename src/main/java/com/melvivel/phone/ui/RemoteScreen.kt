/*
 * Renders the phone-side remote control for whatever is on the TV, as one scrollable dark column.
 * RemoteScreen reads the media kind from nowPlaying and the optional status, and uses them to
 * choose between photo mode and video/audio mode. It then lays out the title, a position scrubber,
 * the transport row, a stop pill, a volume row and a back button. No control changes playback
 * directly: each one only calls one of the lambdas passed in, and new position and volume values
 * come back through status on recomposition. GlavnayaKnopka and KruglayaKnopka draw the round
 * buttons, temnyyPolzunok styles both sliders, and fmt turns milliseconds into clock text.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvivel.phone.NowPlaying
import com.melvivel.shared.MediaKind
import com.melvivel.shared.PlaybackState
import com.melvivel.shared.Status

/**
 * Remote — the single "watching TV" surface used for everything: video, audio
 * and slide-shows. Big glowing centre button toggles play/pause; a scrubber for
 * video and audio; transport + volume. For photos the centre button toggles the
 * slide-show and there is no scrubber.
 */
@Composable
fun RemoteScreen(
    nowPlaying: NowPlaying,
    status: Status?,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onVolume: (Int) -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onStop: () -> Unit,
    onSlideshow: () -> Unit,
    onBack: () -> Unit,
) {
    TemnyyEkran()

    // isPhoto switches the whole screen: photos get no scrubber and no volume row, and their
    // centre button drives the slide-show instead of play/pause.
    val isPhoto = nowPlaying.item.kind == MediaKind.PHOTO
    // A null status counts as not playing, so the centre button shows the play icon until the
    // first status arrives.
    val isPlaying = status?.state == PlaybackState.PLAYING

    // verticalScroll keeps every control reachable when the content is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Oblik.noch)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Status + title
        Text(
            text = if (isPhoto) "Фото на телевизоре" else "Играет на телевизоре",
            color = Oblik.seryySvetlyy,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        // Long titles are cut to two lines with an ellipsis, which keeps the height of the header
        // bounded.
        Text(
            text = nowPlaying.item.title,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(28.dp))

        // Scrubber — video / audio only
        if (!isPhoto && status != null && status.durationMs > 0) {
            // The scrubber only appears for non-photo items with a positive duration, so the range
            // is never the empty 0f..0f. sliderPos is the thumb's local value, seeded from the
            // reported position. Because it is remembered inside this if, the state is dropped
            // whenever the condition turns false and is seeded again when it returns.
            var sliderPos by remember { mutableFloatStateOf(status.positionMs.toFloat()) }
            // dragging is true from the first onValueChange until onValueChangeFinished, and while
            // it is true, incoming positions do not move the thumb.
            var dragging by remember { mutableStateOf(false) }
            // Reruns each time the TV reports a new position; during a drag the update is skipped
            // so the thumb does not jump back under the user's finger.
            LaunchedEffect(status.positionMs) {
                if (!dragging) sliderPos = status.positionMs.toFloat()
            }
            // Only one seek is sent, when the drag ends, with the float truncated to whole
            // milliseconds: 83456.7f becomes 83456.
            Slider(
                value = sliderPos,
                onValueChange = { dragging = true; sliderPos = it },
                onValueChangeFinished = { dragging = false; onSeek(sliderPos.toLong()) },
                valueRange = 0f..status.durationMs.toFloat(),
                colors = temnyyPolzunok(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The left label follows sliderPos rather than status.positionMs, so during a drag
                // it shows the time the user is about to seek to.
                Text(fmt(sliderPos.toLong()), color = Oblik.seryySvetlyy, fontSize = 13.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                // The weighted spacer takes all the free width, which pushes the duration label to
                // the right edge.
                Spacer(Modifier.weight(1f))
                Text(fmt(status.durationMs), color = Oblik.seryySvetlyy, fontSize = 13.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            }
            Spacer(Modifier.height(24.dp))
        }

        // Transport row — prev | big centre | next
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous and next stay visible and active for every media kind, photos included.
            KruglayaKnopka(icon = Icons.Default.SkipPrevious, desc = "Предыдущий",
                size = 58.dp, onClick = onPrev)
            // big glowing centre button
            GlavnayaKnopka(
                icon = when {
                    // For photos the icon follows nowPlaying.slideshow, showing pause while a
                    // slide-show runs and the slide-show icon otherwise; for other media it
                    // follows isPlaying.
                    isPhoto -> if (nowPlaying.slideshow) Icons.Default.Pause else Icons.Default.Slideshow
                    isPlaying -> Icons.Default.Pause
                    else -> Icons.Default.PlayArrow
                },
                desc = if (isPhoto) "Слайд-шоу" else "Пауза/продолжить",
                onClick = if (isPhoto) onSlideshow else onPlayPause,
            )
            KruglayaKnopka(icon = Icons.Default.SkipNext, desc = "Следующий",
                size = 58.dp, onClick = onNext)
        }

        // This hint line is shown only for photos, and its wording also follows
        // nowPlaying.slideshow.
        if (isPhoto) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = if (nowPlaying.slideshow) "Слайд-шоу идёт" else "Слайд-шоу — средняя кнопка",
                color = Oblik.seryySvetlyy, fontSize = 13.sp,
            )
        }

        // The stop pill below appears in both modes; clickable sits on the whole Row, so the label
        // as well as the icon triggers onStop.
        Spacer(Modifier.height(20.dp))

        // Stop
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .border(1.dp, Oblik.nochLiniya, RoundedCornerShape(50))
                .clickable(onClick = onStop)
                .padding(horizontal = 22.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Stop, "Стоп", tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text("Стоп", color = Color.White, fontSize = 15.sp)
        }

        // The volume row is built only for video and audio.
        if (!isPhoto) {
            Spacer(Modifier.height(28.dp))
            // Volume
            var volume by remember(status?.volumePercent) {
                // remember is keyed on status?.volumePercent, so a newly reported volume replaces
                // the local slider value; with no status the slider starts at 50.
                mutableFloatStateOf((status?.volumePercent ?: 50).toFloat())
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Oblik.nochKartochka)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, "Громкость", tint = Color.White)
                Spacer(Modifier.width(12.dp))
                // Dragging only updates the local value and the number label. onVolume fires once
                // on release with the value truncated to an Int in 0..100, so 67.8f sends 67.
                Slider(
                    value = volume,
                    onValueChange = { volume = it },
                    onValueChangeFinished = { onVolume(volume.toInt()) },
                    valueRange = 0f..100f,
                    modifier = Modifier.weight(1f),
                    colors = temnyyPolzunok(),
                )
                Spacer(Modifier.width(8.dp))
                // The fixed 30 dp, end-aligned width keeps the slider length steady as the number
                // grows from one digit to three.
                Text(
                    text = volume.toInt().toString(),
                    color = Oblik.seryySvetlyy,
                    fontSize = 13.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    modifier = Modifier.width(30.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.End,
                )
            }
        }

        Spacer(Modifier.height(28.dp))
        // Leaving only calls onBack; nothing here calls onStop first.
        Button(
            onClick = onBack,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFEAF3F1),
                contentColor = Oblik.navy,
            ),
            shape = RoundedCornerShape(20.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) { Text("Назад к файлам", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** The big glowing centre button. */
@Composable
private fun GlavnayaKnopka(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // A 92 dp circle filled with a linear gradient of three Oblik colours. clip comes before
    // background and clickable, so both the fill and the press ripple stay inside the circle.
    Box(
        modifier = Modifier
            .size(92.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(listOf(Oblik.mint, Oblik.teal, Oblik.navy))
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, desc, tint = Color.White, modifier = Modifier.size(44.dp))
    }
}

/** Secondary round remote button with a subtle border. */
@Composable
private fun KruglayaKnopka(icon: ImageVector, desc: String, size: Dp, onClick: () -> Unit) {
    // Uses the same layering as the centre button, but the caller chooses the size; the border is
    // applied after the background, so it is drawn over the fill.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Oblik.nochKartochka)
            .border(1.dp, Oblik.nochLiniya, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays at 28 dp whatever size is passed; with the 58 dp used above, that leaves
        // 15 dp of margin on each side.
        Icon(icon, desc, tint = Color.White, modifier = Modifier.size(28.dp))
    }
}

/**
 * One colour set shared by the scrubber and the volume slider: the thumb and the filled track use
 * mint, and the rest of the track uses the line colour.
 */
@Composable
private fun temnyyPolzunok(): SliderColors = SliderDefaults.colors(
    thumbColor = Oblik.mint,
    activeTrackColor = Oblik.mint,
    inactiveTrackColor = Oblik.nochLiniya,
)

/**
 * Integer division drops any leftover milliseconds, and minutes never roll over into hours. For
 * example, 3725400 ms becomes 3725 s, which prints as "62:05", with seconds always padded to two
 * digits.
 */
private fun fmt(ms: Long): String {
    val total = ms / 1000
    return "%d:%02d".format(total / 60, total % 60)
}
