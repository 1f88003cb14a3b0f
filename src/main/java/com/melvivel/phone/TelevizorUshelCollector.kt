/*
 * For every string emitted, calls the activity's televizorUshel, ignoring the string's value
 * entirely.
 */
package com.melvivel.phone

import kotlinx.coroutines.flow.FlowCollector

class TelevizorUshelCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        activity.televizorUshel()
    }
}
