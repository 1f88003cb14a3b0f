package com.melvivel.phone

import kotlin.concurrent.thread
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/**
 * Прослойка за [CapturerObserver]: передаёт кадры дальше и хранит копию
 * последнего. Если кадров нет дольше [TISHINA_OT_MS], сторож раз в
 * [SHAG_DOSYLA_MS] повторно отсылает сохранённый кадр.
 */
internal class PostoyannyPotok(
    private val dalshe: CapturerObserver,
    /** Сообщения в журнал. */
    private val note: (String) -> Unit,
) : CapturerObserver {

    private val zamok = Any()

    private companion object {
        /** Копию кадра снимаем не чаще, чем раз в столько мс. */
        const val KOPIYA_NE_CHASHCHE_MS = 200L

        /** Сколько мс без кадров считается тишиной. */
        const val TISHINA_OT_MS = 500L

        /** Шаг сторожа между проверками, мс. */
        const val SHAG_DOSYLA_MS = 200L
    }

    @Volatile private var poslednyKadrNs = 0L

    private var kopiya: VideoFrame.Buffer? = null
    private var kopiyaSnyata = 0L
    private var povorot = 0

    @Volatile private var rabotaem = false
    @Volatile private var storozh: Thread? = null

    /** Число повторных отсылок за всё время. */
    @Volatile var povtorov = 0L
        private set

    override fun onCapturerStarted(uspeh: Boolean) {
        dalshe.onCapturerStarted(uspeh)
        if (uspeh) zapustitStorozha()
    }

    override fun onCapturerStopped() {
        ostanovitStorozha()
        dalshe.onCapturerStopped()
    }

    override fun onFrameCaptured(kadr: VideoFrame) {
        poslednyKadrNs = System.nanoTime()

        val ts = System.currentTimeMillis()
        if (ts - kopiyaSnyata >= KOPIYA_NE_CHASHCHE_MS) {
            kopiyaSnyata = ts
            try {
                // The I420 buffer is kept for repeats; converting at most every 200 ms bounds the
                // cost, about one frame in six at 30 fps.
                val toI420 = kadr.buffer.toI420()
                synchronized(zamok) {
                    kopiya?.release()
                    kopiya = toI420
                    povorot = kadr.rotation
                }
            } catch (_: Throwable) {
                // Без копии кадр всё равно уходит дальше.
            }
        }

        // Forwarding under zamok keeps a live frame and a repeated one from reaching dalshe at the
        // same time.
        synchronized(zamok) { dalshe.onFrameCaptured(kadr) }
    }

    // Сторож

    private fun zapustitStorozha() {
        if (rabotaem) return
        rabotaem = true
        storozh = thread(isDaemon = true, name = "postoyanny-potok") {
            while (rabotaem) {
                Thread.sleep(SHAG_DOSYLA_MS)
                // A stop and a new start within one step leave rabotaem true: the older
                // watchdog ends here, as it is no longer storozh.
                if (!rabotaem || storozh !== Thread.currentThread()) break
                // With 500 ms of silence and a 200 ms step, the first repeat comes 500–700 ms
                // after the last frame, then about every 200 ms.
                val molchit = (System.nanoTime() - poslednyKadrNs) / 1_000_000L
                if (molchit < TISHINA_OT_MS) continue
                povtorit()
            }
        }
        note("постоянный поток включён: в тишине досылаем последний кадр")
    }

    private fun ostanovitStorozha() {
        // The thread exits after its current sleep, even if a new start follows at once; a repeat
        // racing this finds kopiya null.
        rabotaem = false
        storozh = null
        synchronized(zamok) {
            kopiya?.release()
            kopiya = null
        }
    }

    private fun povtorit() {
        try {
            synchronized(zamok) {
                val buf = kopiya ?: return
                // retain pairs with kadr.release() below, so kopiya keeps its own reference for
                // later repeats.
                buf.retain()
                val kadr = VideoFrame(buf, povorot, System.nanoTime())
                dalshe.onFrameCaptured(kadr)
                kadr.release()
                povtorov++
            }
        } catch (_: Throwable) {
            // Сбой повторной отсылки не должен остановить сторожа.
        }
    }
}
