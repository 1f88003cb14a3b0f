package com.melvivel.shared

/**
 * Настройки качества: битрейт, опережение показа, подстройка звука и автосинхронизация.
 * Значения приводятся к допустимым границам в [invoke].
 */
data class QualitySettings private constructor(
    val bitrateKbps: Int,
    val renderLeadMs: Int,
    /** Подстройка звука, мс. */
    val audioTrimMs: Int,
    val autoSyncEnabled: Boolean,
) {
    /**
     * Fits in Int because the bitrate is at most 100000 kbps, giving 100000000.
     */
    val bitrateBps get() = bitrateKbps * 1000
    /**
     * The Long literal keeps the multiplication in Long.
     */
    val renderLeadNs get() = renderLeadMs * 1_000_000L

    companion object {
        const val MIN_BITRATE_KBPS = 4_000
        const val MAX_BITRATE_KBPS = 100_000

        const val MIN_LEAD_MS = 0
        const val MAX_LEAD_MS = 300

        /** Границы подстройки звука, мс. */
        const val MIN_AUDIO_TRIM_MS = -80
        /**
         * Audio delay therefore spans 120−80=40 to 120+280=400 ms.
         */
        const val MAX_AUDIO_TRIM_MS = 280

        /** Базовая задержка звука, мс. */
        const val BAZA_ZVUKA_MS = 120

        /** Верхняя граница задержки звука: база плюс наибольшая подстройка. */
        const val MAX_ZVUK_MS = BAZA_ZVUKA_MS + MAX_AUDIO_TRIM_MS

        /** Нижняя граница задержки звука: база плюс наименьшая подстройка. */
        const val MIN_ZVUK_MS = MIN_AUDIO_TRIM_MS + BAZA_ZVUKA_MS

        /** Шаг подстройки звука, мс. */
        const val SHAG_AUDIO_TRIM_MS = 20

        /** Создаёт настройки, приводя значения к допустимым границам. */
        operator fun invoke(
            bitrateKbps: Int,
            renderLeadMs: Int,
            audioTrimMs: Int = 0,
            autoSyncEnabled: Boolean = true,
        ): QualitySettings = QualitySettings(
            bitrateKbps = bitrateKbps.coerceIn(MIN_BITRATE_KBPS, MAX_BITRATE_KBPS),
            renderLeadMs = renderLeadMs.coerceIn(MIN_LEAD_MS, MAX_LEAD_MS),
            audioTrimMs = audioTrimMs.coerceIn(MIN_AUDIO_TRIM_MS, MAX_AUDIO_TRIM_MS),
            autoSyncEnabled = autoSyncEnabled,
        )
    }
}
