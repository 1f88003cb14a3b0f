package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Играть этот поток. */
@Serializable
@SerialName("play")
data class Play(
    val url: String,
    val kind: MediaKind,
    val title: String,
) : CastMessage
