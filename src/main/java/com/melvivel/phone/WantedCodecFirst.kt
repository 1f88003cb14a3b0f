/*
 * Comparator that puts codecs whose name equals wanted, ignoring case, first. Swapped arguments
 * make true precede false, and two matches tie.
 */
package com.melvivel.phone

import org.webrtc.VideoCodecInfo
import kotlin.comparisons.compareValues

/** Сортировка: нужный кодек вперёд. */
internal class WantedCodecFirst(private val wanted: String) : Comparator<VideoCodecInfo> {
    override fun compare(a: VideoCodecInfo, b: VideoCodecInfo): Int =
        compareValues(b.name.equals(wanted, true), a.name.equals(wanted, true))
}
