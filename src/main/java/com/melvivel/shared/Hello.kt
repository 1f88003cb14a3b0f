/*
 * Defines a serializable CastMessage named hello, carrying a protocol version, a device name and
 * optional extra fields.
 */
package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input fall back to zero or an empty list.
 */
@Serializable
@SerialName("hello")
data class Hello(
    val protocolVersion: Int,
    val deviceName: String,
    val screenLongSide: Int = 0,
    val screenShortSide: Int = 0,
    val chastoty: List<Float> = emptyList(),
) : CastMessage
