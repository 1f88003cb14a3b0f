package com.melvivel.phone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun tvConnector(host: String, activity: MainActivity, done: (Boolean) -> Unit) {
    // Lookup runs on the IO dispatcher; null means the host did not reply.
    val endpoint = withContext(Dispatchers.IO) { TvByAddress.ask(host) }
    if (endpoint != null) {
        note("телевизор по адресу $host отозвался: «${endpoint.name}», порт ${endpoint.port}")
        activity.client.connectTo(endpoint)
    } else {
        note("телевизор по адресу $host не отозвался")
    }
    // Runs after connectTo; true only when the host replied. Skipped if connectTo throws.
    done(endpoint != null)
}
