package com.melvivel.phone

/** Имя телевизора и куда к нему стучаться. */
data class TvEndpoint(val name: String, val host: String, val port: Int)
