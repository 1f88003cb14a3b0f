package com.melvivel.phone

import com.melvivel.shared.MediaStreamSource

import java.io.InputStream

/**
 * Источник медиа, отдающий байты из памяти; open(offset) отдаёт их с указанного смещения.
 */
internal class BytesMediaSource(
    private val bytes: ByteArray,
    override val contentType: String,
) : MediaStreamSource {
    override val length: Long get() = bytes.size.toLong()
    /**
     * The stream holds the bytes from offset to the end; an offset equal to the size gives an
     * empty stream.
     */
    override fun open(offset: Long): InputStream =
        bytes.inputStream(offset.toInt(), bytes.size - offset.toInt())
}
