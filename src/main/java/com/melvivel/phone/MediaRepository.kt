/*
 * Loads one media kind from MediaStore on the IO dispatcher and turns each row into a GalleryItem,
 * newest first. Photos have no duration column, so their durationMs is 0. A SecurityException from
 * the query gives an empty list instead of an error.
 */
package com.melvivel.phone

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import android.util.Log
import com.melvivel.shared.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Читает медиатеку телефона через MediaStore. */
class MediaRepository(private val context: Context) {

    suspend fun load(kind: MediaKind): List<GalleryItem> = withContext(Dispatchers.IO) {
        val (uri, durationCol) = when (kind) {
            MediaKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to MediaStore.Video.Media.DURATION
            MediaKind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to MediaStore.Audio.Media.DURATION
            MediaKind.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to null
        }

        // listOfNotNull drops the null duration column for PHOTO, so the projection has two
        // columns for photos and three for video and audio.
        val projection = listOfNotNull(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            durationCol,
        ).toTypedArray()

        val result = mutableListOf<GalleryItem>()
        // Без разрешения на чтение медиа провайдер бросает SecurityException —
        // ловим её тут же и возвращаем пустой список.
        val cursor = try {
            context.contentResolver.query(
                uri, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC",
            )
        } catch (e: SecurityException) {
            Log.w("MelviVel", "media query denied: ${e.message}")
            null
        }
        cursor?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            // With no duration column, durCol is -1 and every item gets durationMs 0.
            // getColumnIndex also gives -1 if the provider lacks the column.
            val durCol = durationCol?.let { c.getColumnIndex(it) } ?: -1
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // The item uri is the collection uri with the row id appended, so id 42 gives that
                // collection's uri ending in /42.
                result += GalleryItem(
                    id = id,
                    uri = ContentUris.withAppendedId(uri, id),
                    title = c.getString(nameCol) ?: "Без названия",
                    kind = kind,
                    durationMs = if (durCol >= 0) c.getLong(durCol) else 0L,
                )
            }
        }
        result
    }
}
