package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * TV→sender telemetry: the rate of frames actually shown, plus decoder diagnostics:
 * freezes, the longest gap between frames (maxGapMs), jitter, latency, queue depth,
 * dropped frames and audio gaps.
 * Fields with defaults may be left out by the sender.
 */
@Serializable @SerialName("tvStats")
public data class TvStats(
    val shownFps: Double, val droppedTotal: Long,
    val freezes200: Int = 0, val freezes500: Int = 0,
    val maxGapMs: Int = 0,
    val jitterMs: Int = 0, val latencyMs: Int = 0, val queueBytes: Int = 0,
    val audioGaps: Int = 0,
) : CastMessage
