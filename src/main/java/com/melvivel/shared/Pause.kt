/*
 * Sent as a CastMessage whose "type" field is "pause", with no other fields.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pause")
data object Pause : CastMessage
