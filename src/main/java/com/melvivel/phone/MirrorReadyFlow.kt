package com.melvivel.phone

import com.melvivel.shared.CastMessage
import com.melvivel.shared.MirrorReady
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Входящие сообщения, из которых оставлена только готовность телевизора к зеркалу.
 */
internal class MirrorReadyFlow(
    private val source: Flow<CastMessage>,
) : Flow<MirrorReady> {
    /**
     * Every collect call collects the source again; nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<MirrorReady>) {
        source.collect(MirrorReadyCollector(collector))
    }
}
