/*
 * Declares a field-free CastMessage singleton, serialized under the name mirrorStop.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("mirrorStop")
data object MirrorStop : CastMessage
