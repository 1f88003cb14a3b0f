package com.melvivel.shared

/** Type byte of a mirror packet on the wire. */
enum class MirrorPacketType(val code: Byte) {
    VIDEO_CONFIG(1),
    VIDEO(2),
    AUDIO_CONFIG(3),
    AUDIO(4),
    /** Payload = i32 BE width, i32 BE height of the encoded frame. */
    VIDEO_SIZE(5);

    companion object {
        /**
         * Any unlisted code yields null, which readMirrorPacket treats as end of stream.
         */
        fun from(code: Byte): MirrorPacketType? = entries.firstOrNull { it.code == code }
    }
}
