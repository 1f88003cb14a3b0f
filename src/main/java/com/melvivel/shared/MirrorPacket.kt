package com.melvivel.shared

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Binary mirror wire format — one self-delimiting record per packet:
 *
 *   type: u8
 *   flags: u8
 *   ptsUs: i64 BE
 *   length: i32 BE
 *   payload: [length]B
 *
 * Deliberately NOT the JSON CastMessage framing the control channel uses.
 * The control protocol stays JSON on its own TCP connection;
 * MirrorReady on that connection carries the media port.
 */
const val MIRROR_FLAG_KEYFRAME: Int = 1

class MirrorPacket(
    val type: MirrorPacketType,
    val flags: Int,
    val ptsUs: Long,
    val payload: ByteArray,
) {
    /**
     * Arrays compare by reference, so the payload is compared by content; hashCode uses
     * contentHashCode to stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is MirrorPacket && type == other.type && flags == other.flags &&
            ptsUs == other.ptsUs && payload.contentEquals(other.payload)

    override fun hashCode(): Int =
        31 * (31 * (31 * type.hashCode() + flags) + ptsUs.hashCode()) + payload.contentHashCode()

    override fun toString(): String = "MirrorPacket($type, flags=$flags, ptsUs=$ptsUs, ${payload.size} bytes)"
}

/** Payload of a VIDEO_SIZE packet: the encoded frame dimensions, no padding. */
fun videoSizePacket(width: Int, height: Int): MirrorPacket {
    // Two big-endian ints, e.g. 1920x1080 gives 00 00 07 80 00 00 04 38.
    val bytes = ByteBuffer.allocate(8).putInt(width).putInt(height).array()
    return MirrorPacket(MirrorPacketType.VIDEO_SIZE, 0, 0L, bytes)
}

/** Decode a VIDEO_SIZE packet's payload; null when the packet is malformed. */
fun decodeVideoSize(p: MirrorPacket): Pair<Int, Int>? {
    // A payload under 8 bytes would underflow the buffer; bytes past the eighth are ignored.
    if (p.type != MirrorPacketType.VIDEO_SIZE || p.payload.size < 8) return null
    val buffer = ByteBuffer.wrap(p.payload)
    val width = buffer.int
    val height = buffer.int
    // Zero or negative dimensions count as malformed.
    return if (width > 0 && height > 0) width to height else null
}

/** Defensive cap against a corrupt length field causing a multi-GB allocation. */
private const val MAX_PAYLOAD = 32 * 1024 * 1024

/**
 * Header is 14 bytes (1+1+8+4) before the payload; writeByte keeps only the low 8 bits of flags.
 */
fun writeMirrorPacket(out: DataOutputStream, p: MirrorPacket) {
    out.writeByte(p.type.code.toInt())
    out.writeByte(p.flags)
    out.writeLong(p.ptsUs)
    out.writeInt(p.payload.size)
    out.write(p.payload)
}

/** Reads one packet. Returns null on EOF, a stream error, or an off-grid type
 *  or length — the channel is closing anyway, so the caller just stops. */
fun readMirrorPacket(input: DataInputStream): MirrorPacket? {
    return try {
        // An unknown type returns before the rest of the record is read, leaving the stream
        // mid-record, so the caller must stop reading.
        val type = MirrorPacketType.from(input.readByte()) ?: return null
        val flags = input.readUnsignedByte()
        val ptsUs = input.readLong()
        val length = input.readInt()
        // Checked before allocating; the cap is 33,554,432 bytes.
        if (length < 0 || length > MAX_PAYLOAD) return null
        val payload = ByteArray(length)
        // A stream ending early throws EOFException, which becomes null below.
        input.readFully(payload)
        MirrorPacket(type, flags, ptsUs, payload)
    } catch (_: IOException) {
        null
    }
}
