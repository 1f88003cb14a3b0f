/*
 * Maps each symptom to a one-line hint naming the setting to change, and all() pairs every symptom
 * title with its hint in enum declaration order.
 */
package com.melvivel.shared

/**
 * Однострочные подсказки к симптомам: что поменять в настройках, чтобы симптом ушёл.
 */
object QualityHint {
    /**
     * The when has no else branch, so a new Symptom entry will not compile until it gets a hint
     * here.
     */
    fun forSymptom(symptom: Symptom): String = when (symptom) {
        Symptom.JERKY_PICTURE -> "Нажмите «Кино». Не помогло — в «Дополнительно» поставьте качество картинки ниже: телевизор не успевает обрабатывать поток"
        Symptom.AUDIO_LATE -> "В «Дополнительно» сдвиньте подстройку звука влево — звук зазвучит раньше"
        Symptom.AUDIO_EARLY -> "В «Дополнительно» сдвиньте подстройку звука вправо — звук подождёт картинку"
        Symptom.MOSAIC -> "В «Дополнительно» поставьте качество картинки выше — на движение не хватает данных"
        Symptom.TV_LAGS -> "Нажмите «Игры» — телевизор покажет кадр сразу, без придержки"
        Symptom.UNEVEN -> "Нажмите «Кино» — кадры выровняются по времени"
        // Unlike the other hints, this one points to a setting inside YouTube itself.
        Symptom.BLURRY_YOUTUBE -> "Выставьте в самом YouTube качество 1080p вручную: на маленьком экране он экономит трафик, и мы передаём уже сжатую картинку"
    }

    /** Все симптомы с подсказками: пары (название симптома, подсказка). */
    fun all(): List<Pair<String, String>> = Symptom.entries.map { it.title to forSymptom(it) }
}
