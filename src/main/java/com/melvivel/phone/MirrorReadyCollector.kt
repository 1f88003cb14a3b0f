package com.melvivel.phone

import com.melvivel.shared.CastMessage
import com.melvivel.shared.MirrorReady
import kotlinx.coroutines.flow.FlowCollector

/**
 * Пересылает дальше только готовность телевизора к зеркалу.
 * Остальные сообщения отбрасываются.
 */
internal class MirrorReadyCollector(
    private val collector: FlowCollector<MirrorReady>,
) : FlowCollector<CastMessage> {
    /**
     * Suspends until the downstream collector returns, so a slow consumer also holds back the
     * source.
     */
    override suspend fun emit(message: CastMessage) {
        if (message is MirrorReady) collector.emit(message)
    }
}
