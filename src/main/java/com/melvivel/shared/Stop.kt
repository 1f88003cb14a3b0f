package com.melvivel.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение «стоп». */
@Serializable
@SerialName("stop")
data object Stop : CastMessage
