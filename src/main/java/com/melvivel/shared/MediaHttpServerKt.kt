@file:JvmName("MediaHttpServerKt")

package com.melvivel.shared

import java.io.InputStream
import java.io.OutputStream

/**
 * Parses an HTTP `Range` header against a known total [length]. Only the first byte range is
 * used; a missing or non-`bytes=` header yields the whole resource, and a malformed or
 * out-of-bounds range yields [RangeSpec.Unsatisfiable].
 */
fun parseRange(
    header: String?,
    length: Long,
): RangeSpec {
    if (header == null || !header.startsWith("bytes=")) {
        // An empty resource yields Range(0, -1), which becomes a zero-length 200.
        return if (length <= 0) RangeSpec.Range(0, -1) else RangeSpec.Range(0, length - 1)
    }
    // Any byte range on an empty resource is unsatisfiable.
    if (length <= 0) return RangeSpec.Unsatisfiable
    // Multi-range requests are reduced to their first range.
    val spec = header.removePrefix("bytes=").substringBefore(',').trim()
    val start: Long
    val end: Long
    when {
        spec.startsWith("-") -> {
            val suffix = spec.substring(1).toLongOrNull()
            if (suffix == null || suffix <= 0) return RangeSpec.Unsatisfiable
            // Length 1000 with "-200" gives 800-999. A suffix longer than the resource yields the
            // whole resource.
            start = (length - suffix).coerceAtLeast(0)
            end = length - 1
        }

        else -> {
            start = spec.substringBefore('-').toLongOrNull() ?: return RangeSpec.Unsatisfiable
            // An open end such as "500-" runs to the last byte.
            end = spec.substringAfter('-').toLongOrNull() ?: (length - 1)
        }
    }
    if (start < 0 || end < start || start >= length) return RangeSpec.Unsatisfiable
    // Length 1000 with "0-5000" is clamped to 0-999.
    return RangeSpec.Range(start, end.coerceAtMost(length - 1))
}

/** Copies at most [count] bytes from [input] to [out] without closing either stream. */
internal fun copyLimited(
    input: InputStream,
    out: OutputStream,
    count: Long,
) {
    val buffer = ByteArray(64 * 1024)
    var remaining = count
    while (remaining > 0) {
        // A read never requests more than the bytes still owed.
        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
        if (read < 0) break
        out.write(buffer, 0, read)
        remaining -= read
    }
}
