/*
 * An error reply holding a code and a message text, serialized under the name "error" as a
 * CastMessage.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("error")
data class ErrorMessage(val code: String, val message: String) : CastMessage
