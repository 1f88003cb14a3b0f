/*
 * Serializable CastMessage tagged "notice", holding text and a millisecond duration that defaults
 * to 4000.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("notice")
data class Notice(val text: String, val ms: Int = 4000) : CastMessage
