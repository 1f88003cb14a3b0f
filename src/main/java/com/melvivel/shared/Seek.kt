package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Перейти к позиции, задаётся в миллисекундах от начала. */
@Serializable
@SerialName("seek")
data class Seek(val positionMs: Long) : CastMessage
