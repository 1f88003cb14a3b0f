/*
 * Three streaming modes, each with a display name and explanation; RezhimRaschet.nabor picks frame
 * rate and audio delay per mode.
 */
package com.melvivel.shared

/**
 * Режим трансляции: название и пояснение для пользователя.
 */
enum class Rezhim(val nazvanie: String, val poyasnenie: String) {
    /**
     * Fixed 60 fps with a 175 ms audio delay.
     */
    KINO(
        "Кино",
        "Плавно и чётко. Звук ждёт картинку — губы вровень.",
    ),
    /**
     * Frame rate follows refresh rate, capped at 120.
     */
    IGRY(
        "Игры",
        "Кадр сразу, без задержки. Столько кадров, сколько рисует экран.",
    ),
    /**
     * Fixed 30 fps.
     */
    SLAYDY(
        "Слайды",
        "Самая чёткая картинка — фото, документы, презентации.",
    ),
}
