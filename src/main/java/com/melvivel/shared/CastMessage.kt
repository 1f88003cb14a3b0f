package com.melvivel.shared

import kotlinx.serialization.Serializable

/**
 * Общий тип сообщений протокола; подтипы различаются по SerialName.
 */
@Serializable
sealed interface CastMessage
