package com.melvivel.phone

import com.melvivel.shared.MirrorReady
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Подписывается на входящие сообщения, при подписке запускает зеркало
 * и ждёт первого ответа о готовности телевизора.
 */
internal class MirrorReadyAwaiter(
    private val activity: MainActivity,
    private val width: Int,
    private val height: Int,
) {
    /**
     * first() cancels the subscription after the first MirrorReady; if the stream ends before one
     * arrives, it throws NoSuchElementException.
     */
    suspend fun run(): MirrorReady {
        // MirrorStart отправляется уже после подписки на входящие сообщения.
        return MirrorReadyFlow(
            activity.client.incoming
                .onSubscription { MirrorStartAction(activity, width, height).run() },
        ).first()
    }
}
