package com.melvivel.phone

/** Что сейчас играет: текущий элемент и очередь. */
data class NowPlaying(
    val item: GalleryItem,
    val queue: List<GalleryItem>,
    /** true — режим слайд-шоу. */
    val slideshow: Boolean = false,
)
