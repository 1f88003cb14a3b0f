package com.melvivel.shared

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Подпись срока доступа (HMAC-SHA256 с общим ключом) и разбор строки ответа.
 */
object ObmenDostupa {

    /** 1e15 мс — «навсегда». */
    const val NAVSEGDA = 1_000_000_000_000_000L

    private const val KLYUCH = "HMAC_KEY_PLACEHOLDER"

    /** HMAC-SHA256 от «id|ostalosMs»; первые 8 байт в hex. */
    fun podpis(id: String, ostalosMs: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(KLYUCH.toByteArray(), "HmacSHA256"))
        // Keeps the first 8 bytes, giving 16 lowercase hex characters.
        return mac.doFinal("$id|$ostalosMs".toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * A missing signature always fails.
     */
    fun verna(id: String, ostalosMs: Long, podpis: String?): Boolean =
        podpis != null && podpis == podpis(id, ostalosMs)

    /** «...dostup=<число>...podpis=<hex>...» → число, если подпись валидна
     *  для этого id. Иначе null. */
    fun izOtveta(otvet: String, id: String): Long? {
        // Digits beyond Long range make toLongOrNull return null, rejecting the reply.
        val oga = Regex("dostup=(\\d+)").find(otvet)?.groupValues?.get(1)?.toLongOrNull()
            ?: return null
        // Only lowercase hex is captured, matching what podpis produces.
        val sig = Regex("podpis=([0-9a-f]+)").find(otvet)?.groupValues?.get(1)
        return if (verna(id, oga, sig)) oga else null
    }

    /** Значение поля tv=<hex> из строки ответа или null. */
    fun tvIz(otvet: String): String? =
        Regex("(?:^|\\s)tv=([0-9a-f]+)").find(otvet)?.groupValues?.get(1)
}
