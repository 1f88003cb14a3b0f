/*
 * Defines the field-less "tvLeft" cast message as a serializable singleton object.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("tvLeft")
public data object TvLeft : CastMessage
