/*
 * Reacts only to Connected states, handing the client's current endpoint to discovery.zapomnit;
 * all other states are ignored.
 */
package com.melvivel.phone

import kotlinx.coroutines.flow.FlowCollector

class ConnectionStateCollector(private val activity: MainActivity) : FlowCollector<ConnectionState> {
    override suspend fun emit(state: ConnectionState) {
        if (state is ConnectionState.Connected) {
            val currentEndpoint = activity.client.currentEndpoint
            // Connected with no current endpoint does nothing.
            if (currentEndpoint != null) {
                activity.discovery.zapomnit(currentEndpoint)
            }
        }
    }
}
