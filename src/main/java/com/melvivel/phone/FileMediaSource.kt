/*
 * Serves a file as an MP4 media source, where each open returns a stream positioned at the
 * requested byte offset.
 */
package com.melvivel.phone

import com.melvivel.shared.MediaStreamSource
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

/** Источник из файла: [open] отдаёт поток, начиная с заданного смещения. */
internal class FileMediaSource(private val file: File) : MediaStreamSource {
    override val contentType = "video/mp4"
    override val length get() = file.length()
    override fun open(offset: Long): InputStream {
        // Every open has its own RandomAccessFile, so streams at different offsets keep separate
        // positions.
        val raf = RandomAccessFile(file, "r")
        raf.seek(offset)
        return object : InputStream() {
            override fun read() = raf.read()
            override fun read(b: ByteArray, off: Int, len: Int) = raf.read(b, off, len)
            override fun close() = raf.close()
        }
    }
}
