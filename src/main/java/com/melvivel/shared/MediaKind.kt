package com.melvivel.shared

/** Kinds of media. */
enum class MediaKind {
    VIDEO,
    AUDIO,
    PHOTO,
}
