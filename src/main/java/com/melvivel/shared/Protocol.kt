/*
 * Holds the shared protocol constants and the one Json setup that turns CastMessage values into
 * text and back.
 */
package com.melvivel.shared

import kotlinx.serialization.json.Json

/** Тип сервиса в mDNS. */
const val SERVICE_TYPE = "_melvivel._tcp."

/** Путь канала управления. */
const val CONTROL_PATH = "/control"

const val PROTOCOL_VERSION = 1

const val ZANYAT = "zanyat"

val CastJson = Json {
    // Each message's SerialName goes under "type". Unknown keys are skipped when decoding, and
    // default values are always written.
    classDiscriminator = "type"
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun encodeMessage(msg: CastMessage): String = CastJson.encodeToString(CastMessage.serializer(), msg)

fun decodeMessage(text: String): CastMessage = CastJson.decodeFromString(CastMessage.serializer(), text)
