package com.melvivel.shared

/**
 * Включение стерео Opus в SDP ответа приёмника.
 *
 * Чистая функция без зависимостей Android: только подмены по регуляркам.
 */
object Stereo {
    private const val PROSBA = "stereo=1;sprop-stereo=1"

    /**
     * В ответе найти строку fmtp для Opus и дописать к параметрам
     * стереоприём. Если строки fmtp нет, она добавляется после rtpmap.
     */
    fun vOtvet(sdp: String): String {
        val tipKodeka = Regex("""a=rtpmap:([0-9]+) opus/48000""")
        // Only the first Opus rtpmap at 48000 Hz is used; with no Opus the SDP is returned
        // unchanged.
        val tip = tipKodeka.find(sdp)?.groupValues?.get(1) ?: return sdp
        val fmtp = Regex("""a=fmtp:$tip ([^\r\n]*)""").find(sdp)
        if (fmtp == null) {
            // The new fmtp line reuses the rtpmap line ending; a final rtpmap line with no line
            // break is not matched and stays unchanged.
            return sdp.replace(
                Regex("""(a=rtpmap:$tip opus/48000[^\r\n]*)(\r?\n)"""),
                "$1$2a=fmtp:$tip $PROSBA$2",
            )
        }
        // Old stereo values are dropped so they are not repeated, e.g. "minptime=10;stereo=0"
        // becomes "minptime=10;stereo=1;sprop-stereo=1".
        val parametry = fmtp.groupValues[1].split(';')
            .filter { it.isNotBlank() }
            .filterNot { it.startsWith("stereo=") || it.startsWith("sprop-stereo=") }
        val novoe = parametry + PROSBA
        return sdp.replaceRange(fmtp.range, "a=fmtp:$tip ${novoe.joinToString(";")}")
    }

    /** Параметры строки fmtp Opus из SDP, для сводки в протоколе. */
    fun opusFmtp(sdp: String): String {
        val tip = Regex("""a=rtpmap:([0-9]+) opus/48000""").find(sdp)?.groupValues?.get(1)
            ?: return "нет"
        return Regex("""a=fmtp:$tip ([^\r\n]*)""").find(sdp)?.groupValues?.get(1) ?: "нет"
    }
}
