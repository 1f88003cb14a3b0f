package com.melvivel.phone

import android.content.Context
import com.melvivel.shared.CastMessage
import com.melvivel.shared.MirrorTune
import com.melvivel.shared.Notice
import com.melvivel.shared.Rezhim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Канал сообщений к телевизору через текущего клиента. Пока клиента нет,
 * сообщения не отправляются.
 */
object CastLink {
    @Volatile var client: CastClient? = null
    @Volatile var tvCaptureLong: Int = 0

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile var igratFayl: ((String) -> Unit)? = null

    fun post(msg: CastMessage): Boolean {
        // The client is read once, so a concurrent reset cannot null it between the check and the
        // send. With no client, nothing is queued.
        val c = client ?: return false
        // A true result only means the send was queued on IO. SupervisorJob keeps one failed send
        // from cancelling later ones.
        scope.launch { c.send(msg) }
        return true
    }

    fun notice(text: String, ms: Int = 4000) = post(Notice(text, ms))

    /**
     * Отправляет телевизору текущие настройки сглаживания, сдвига звука и автосведения,
     * применяет сдвиг звука локально и пишет итог в лог.
     */
    fun pushTune(context: Context): Boolean {
        val s = QualityStore.load(context)
        val msg = MirrorTune(
            s.renderLeadMs,
            s.audioTrimMs,
            s.autoSyncEnabled,
            QualityStore.loadRastyanut(context),
            Rezhimy.vybran.value == Rezhim.KINO,
        )
        // The local audio trim below is applied even when this is false.
        val sent = post(msg)
        // Сдвиг звука применяется и на телефоне, не только отправляется телевизору.
        MirrorService.setAudioTrimLive(context, s.audioTrimMs)
        // Эхо в лог: что отправлено и дошло ли.
        note(
            "телевизору: сглаживание ${s.renderLeadMs} мс, звук ${s.audioTrimMs} мс, " +
                "автосведение ${if (s.autoSyncEnabled) "вкл" else "выкл"}" +
                (if (sent) "" else " — НЕ ОТПРАВЛЕНО (нет связи)")
        )
        return sent
    }
}
