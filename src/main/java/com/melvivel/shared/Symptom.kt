/*
 * Enumerates playback problems a user can report; each constant carries a Russian title that
 * serves as its user-facing description.
 */
package com.melvivel.shared

/** Симптомы с описанием для пользователя. */
enum class Symptom(val title: String) {
    JERKY_PICTURE("Картинка дёргается, звук прерывается"),
    MOSAIC("Сеточка или квадратики по краям движения"),
    TV_LAGS("Телевизор отстаёт от телефона"),
    UNEVEN("Движение рывками, хотя качество нормальное"),
    AUDIO_LATE("Звук отстаёт от картинки"),
    /**
     * This is the opposite of AUDIO_LATE, so the pair covers both directions of audio–video drift.
     */
    AUDIO_EARLY("Звук опережает картинку"),
    BLURRY_YOUTUBE("В YouTube всё мылит"),
}
