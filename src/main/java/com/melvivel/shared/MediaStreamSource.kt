package com.melvivel.shared

import java.io.InputStream

/**
 * A seekable, length-aware byte source. Sources expose a total [length] (used for
 * `Content-Length` and `Range`) and can be opened at an arbitrary [offset].
 */
interface MediaStreamSource {
    /** Total size in bytes. */
    val length: Long

    /** MIME type, e.g. `"video/mp4"`, `"image/jpeg"`. */
    val contentType: String

    /**
     * Opens a stream positioned at [offset] (0-based, inclusive). The caller owns and must
     * close it.
     */
    fun open(offset: Long): InputStream
}
