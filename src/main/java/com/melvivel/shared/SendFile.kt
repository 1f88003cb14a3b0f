/*
 * Carries a file URL and display name as a CastMessage, serialized under the name "sendFile".
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("sendFile")
data class SendFile(
    val url: String,
    val name: String,
) : CastMessage
