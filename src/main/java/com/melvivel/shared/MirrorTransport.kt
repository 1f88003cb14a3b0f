package com.melvivel.shared

/** Stream buffer size. */
private const val STREAM_BUFFER: Int = 256 * 1024
