/*
 * One gallery media entry with id, uri, title, kind and duration.
 */
package com.melvivel.phone

import android.net.Uri
import com.melvivel.shared.MediaKind

data class GalleryItem(val id: Long, val uri: Uri, val title: String, val kind: MediaKind,
                       val durationMs: Long)
