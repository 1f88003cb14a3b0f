/*
 * Acts as a flow collector: each CastMessage emitted into it is routed by its concrete type to a
 * flow value, a handler or a toast on MainActivity, through the activity passed in at
 * construction.
 */
package com.melvivel.phone

import android.widget.Toast
import com.melvivel.shared.AutoSyncReport
import com.melvivel.shared.CastMessage
import com.melvivel.shared.ErrorMessage
import com.melvivel.shared.Hello
import com.melvivel.shared.Status
import com.melvivel.shared.TvLeft
import com.melvivel.shared.TvStats
import kotlinx.coroutines.flow.FlowCollector

/**
 * Разбирает входящие сообщения телевизора и передаёт их активити.
 */
internal class OnCreateMessageCollector(
    private val activity: MainActivity,
) : FlowCollector<CastMessage> {
    override suspend fun emit(message: CastMessage) {
        with(activity) {
            // Status and AutoSyncReport only replace the value held in the activity's flows, so an
            // earlier value is overwritten. Any other message type falls to else and is ignored.
            when (message) {
                is Status -> statusFlow.value = message
                is AutoSyncReport -> autoSyncFlow.value = message
                is Hello -> applyTvCapabilities(message)
                is TvStats -> onTvStats(message)
                is ErrorMessage -> Toast.makeText(this, message.message, Toast.LENGTH_LONG).show()
                // Unlike the other branches, TvLeft is matched by equality, not by type.
                TvLeft -> televizorUshel()
                else -> Unit
            }
        }
    }
}
