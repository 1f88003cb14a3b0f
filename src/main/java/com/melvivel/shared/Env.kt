package com.melvivel.shared

/**
 * Снимок обстановки: параметры Wi-Fi, загрузка процессора, температура и скорость отдачи в сеть.
 * Любое поле может отсутствовать (null).
 *
 * [rssiDbm] — уровень сигнала в дБм (обычно отрицательный). [linkMbps] — скорость канала в Мбит/с.
 * [band] — подпись диапазона. [cpuPercent] — загрузка процессора в %. [tempC] — температура в °C.
 * [txMbits] — отдача в сеть в Мбит/с.
 *
 * [describe] собирает краткую строку для статуса; отсутствующие поля пропускаются.
 */
data class Env(
    val rssiDbm: Int? = null,
    val linkMbps: Int? = null,
    val band: String? = null,
    val cpuPercent: Int? = null,
    val tempC: Double? = null,
    val txMbits: Double? = null,
) {
    /** Краткая строка для статуса: группы разделены « | ». */
    fun describe(): String {
        // takeIf drops the group when all three fields are null, so no bare "Wi-Fi " prefix
        // appears.
        val wifi = listOfNotNull(
            rssiDbm?.let { "\u2212${-it} \u0434\u0411\u043c" },
            linkMbps?.let { "$it \u041c\u0431\u0438\u0442" },
            band,
        ).takeIf { it.isNotEmpty() }?.joinToString(", ", prefix = "Wi-Fi ")
        // format uses the default locale, so the decimal separator may be a comma.
        val tx = txMbits?.let { "\u0432 \u0441\u0435\u0442\u044c %.1f \u041c\u0431\u0438\u0442".format(it) }
        val cpu = listOfNotNull(
            cpuPercent?.let { "\u0426\u041f $it%" },
            tempC?.let { "%.1f\u00b0".format(it) },
        ).joinToString(", ").ifEmpty { null }
        return listOfNotNull(wifi, tx, cpu).joinToString(" | ")
    }
}
