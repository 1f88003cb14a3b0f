package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Control-channel message carrying the port of the binary mirror media
 * channel.
 */
@SerialName("mirrorReady")
@Serializable
data class MirrorReady(val port: Int) : CastMessage
