package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Что ТВ намерил по кадрам. */
@Serializable
@SerialName("autoSyncReport")
data class AutoSyncReport(val autoDelayMs: Int, val ok: Boolean) : CastMessage
