/*
 * Carries a volume level as a CastMessage, serialized under the name "volume"; percent accepts any
 * Int.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("volume")
data class SetVolume(val percent: Int) : CastMessage
