package com.melvivel.phone

/** Связь телефона с телевизором, как её видит [CastClient]. */
sealed class ConnectionState {
    object Disconnected : ConnectionState()
    data class Connecting(val name: String) : ConnectionState()
    data class Reconnecting(val name: String) : ConnectionState()
    data class Connected(val name: String) : ConnectionState()
}
