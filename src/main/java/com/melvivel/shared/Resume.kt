package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Продолжить воспроизведение после паузы. */
@Serializable
@SerialName("resume")
data object Resume : CastMessage
