package com.melvivel.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.melvivel.phone.GalleryItem
import com.melvivel.shared.MediaKind

/**
 * Медиатека телефона по разделам (видео, музыка, фото): нажатие на строку показывает её на ТВ,
 * остальной раздел становится очередью. Вверху — назад, WiFi-флешка и настройки.
 */
@Composable
fun LibraryScreen(
    tvName: String,
    library: Map<MediaKind, List<GalleryItem>>,
    onBack: () -> Unit,
    onQuality: () -> Unit,
    onSendFile: () -> Unit,
    onPlayKind: (MediaKind) -> Unit,
    onPlayItem: (GalleryItem, List<GalleryItem>) -> Unit,
) {
    var kind by remember { mutableStateOf(MediaKind.VIDEO) }
    val items = library[kind].orEmpty()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The AutoMirrored arrow flips in right-to-left layouts, so "back" keeps pointing
            // toward the leading edge.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Oblik.navy)
            }
            Text(tvName, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The icon shows no text, so this description is its only label for screen readers.
            IconButton(onClick = onSendFile) {
                Icon(Icons.Default.UploadFile, "WiFi-флешка: отправить файл", tint = Oblik.navy)
            }
            IconButton(onClick = onQuality) { Icon(Icons.Default.Tune, "Настройки", tint = Oblik.navy) }
        }
        TabRow(selectedTabIndex = kind.ordinal) {
            MediaKind.entries.forEach { k ->
                Tab(selected = k == kind, onClick = { kind = k }, text = { Text(nazvanie(k)) })
            }
        }
        if (items.isEmpty()) {
            Text("Здесь пока пусто", Modifier.padding(24.dp), color = Oblik.seryy)
        } else {
            TextButton(onClick = { onPlayKind(kind) }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Icon(Icons.Default.PlayArrow, null)
                Text(if (kind == MediaKind.PHOTO) "Показать все по очереди" else "Играть с первого, дальше — «Следующий»")
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(items, key = { it.id }) { item ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPlayItem(item, items) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val znachok = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Oblik.liniya)
                    // Превью фото и кадр видео — через Coil (VideoFrameDecoder), у музыки — значок.
                    if (item.kind == MediaKind.AUDIO) Icon(Icons.Default.MusicNote, null, znachok, tint = Oblik.teal)
                    else AsyncImage(item.uri, null, znachok, contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(12.dp))
                    Text(item.title, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (item.durationMs > 0) {
                        val s = item.durationMs / 1000
                        Text("%d:%02d".format(s / 60, s % 60), color = Oblik.seryy)
                    }
                }
            }
        }
    }
}

private fun nazvanie(kind: MediaKind) = when (kind) {
    MediaKind.VIDEO -> "Видео"
    MediaKind.AUDIO -> "Музыка"
    MediaKind.PHOTO -> "Фото"
}
