package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Starts a mirror session. [width]/[height] give the viewport size; the
 * remaining fields are optional stream settings with serialization defaults.
 */
@Serializable
@SerialName("mirrorStart")
data class MirrorStart(
    val width: Int,
    val height: Int,
    /** When false the stream is video-only. */
    val withAudio: Boolean = true,
    /** Demo mode flag. */
    val demo: Boolean = false,
    /** Render lead in milliseconds. */
    val renderLeadMs: Int = 50,
    /** Audio trim in milliseconds. */
    val audioTrimMs: Int = 0,
    /** Enables automatic A/V sync. */
    val autoSync: Boolean = true,
    /** Requests a horizontally mirrored picture. */
    val mirrored: Boolean = false,
    /** Kino mode flag. */
    val kino: Boolean = false,
) : CastMessage
