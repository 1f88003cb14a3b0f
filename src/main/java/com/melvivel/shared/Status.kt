package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Состояние воспроизведения: позиция, длительность и громкость. */
@Serializable
@SerialName("status")
data class Status(
    val state: PlaybackState,
    val positionMs: Long,
    val durationMs: Long,
    val volumePercent: Int,
) : CastMessage
