/*
 * Serializable CastMessage tagged "mirrorTune", carrying render lead and audio trim in
 * milliseconds plus an auto-sync flag.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last two flags default to false, so encoded messages may omit them.
 */
@Serializable
@SerialName("mirrorTune")
data class MirrorTune(
    val renderLeadMs: Int,
    val audioTrimMs: Int,
    val autoSync: Boolean,
    val rastyanut: Boolean = false,
    val kino: Boolean = false,
) : CastMessage
