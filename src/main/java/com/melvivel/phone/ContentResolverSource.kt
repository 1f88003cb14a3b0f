/*
 * Exposes a content Uri picked on the phone as a media stream source. Type and length are read
 * once at construction. Each open call gets its own file descriptor, positioned at the requested
 * offset.
 */
package com.melvivel.phone

import android.content.Context
import android.net.Uri
import com.melvivel.shared.MediaStreamSource
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.InputStream

/**
 * Источник байт для файла, выбранного на телефоне (content://-Uri).
 */
class ContentResolverSource(
    private val context: Context,
    private val uri: Uri
) : MediaStreamSource {

    /**
     * Falls back to a generic binary type when the resolver reports none.
     */
    override val contentType: String =
        context.contentResolver.getType(uri) ?: "application/octet-stream"

    // -1, если дескриптор не открылся.
    override val length: Long =
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L

    override fun open(offset: Long): InputStream {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw FileNotFoundException(uri.toString())
        return try {
            FileInputStream(pfd.fileDescriptor).apply {
                // Moving the channel moves the stream's read position, so reading begins at the
                // offset byte.
                channel.position(offset)
            }.let { input ->
                // Закрытие потока закрывает и файловый дескриптор.
                object : FilterInputStream(input) {
                    override fun close() {
                        super.close()
                        pfd.close()
                    }
                }
            }
        } catch (e: Exception) {
            // No wrapper owns the descriptor yet, so it is closed here. A close error is ignored
            // so the original exception is rethrown.
            runCatching { pfd.close() }
            throw e
        }
    }
}
