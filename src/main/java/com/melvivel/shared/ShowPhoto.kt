/*
 * Carries a photo URL and title as a CastMessage, serialized under the name "photo"; title may be
 * omitted when decoding.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("photo")
data class ShowPhoto(
    val url: String,
    val title: String = "",
) : CastMessage
