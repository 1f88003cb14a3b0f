/*
 * Serializable cast message carrying one mirrored flag.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name is "mirrorFlip", not the qualified class name.
 */
@SerialName("mirrorFlip")
@Serializable
data class MirrorFlip(
    val mirrored: Boolean,
) : CastMessage
