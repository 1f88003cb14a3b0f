package com.melvivel.tv

import android.content.Context
import android.content.SharedPreferences
import com.melvivel.shared.DiagLog
import java.util.UUID
import kotlin.math.max

/**
 * Проба по времени. При первом обращении с нового id сохраняет на этом
 * устройстве отметку времени. MAKS — запомненное наибольшее время
 * устройства: если часы переведут назад, отсчёт идёт от него, а не от
 * текущих часов.
 */
object PamyatProby {
    private const val PREFS = "pamyat_proby"
    private const val MAKS = "_maks" // запомненное наибольшее время устройства
    private const val YA = "_ya" // стабильный собственный id этого телефона

    /** MAKS перезаписывается, только если часы ушли вперёд дальше этого порога. */
    private const val SDVIG_ZAPAS_MS = 60_000L

    /**
     * Собственный id телефона. Создаётся один раз случайным и дальше
     * не меняется.
     */
    fun svoyId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nai = prefs.getString(YA, null)
        if (nai != null) return nai
        val novyi = UUID.randomUUID().toString()
            .replace("-", "").take(16)
        prefs.edit().putString(YA, novyi).apply()
        return novyi
    }

    /** Есть ли вообще хоть один id-ключ — т.е. знает ли этот телефон
     *  какое-то устройство. */
    fun znaetTelefony(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // MAKS and YA start with "_", so only id keys match.
        return prefs.all.keys.any { it.startsWith("t_") }
    }

    /**
     * Возраст устройства-id по локальным часам, в миллисекундах. При первом
     * обращении время вписывается и возвращается 0.
     */
    fun vozrast(ctx: Context, id: String): Long {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seichas = System.currentTimeMillis()
        // Taking the larger of the current clock and the stored MAKS keeps ages from shrinking
        // when the clock is set back.
        val maks = max(seichas, prefs.getLong(MAKS, 0L))
        val chistyi = id.filter { it.isLetterOrDigit() }
        // Ids differing only in other characters or past 32 alphanumerics share one key; an id
        // without letters or digits maps to "t_".
        val ochishen = "t_" + chistyi.take(32) // ключ: только буквы и цифры, не длиннее 32
        val vpisan = prefs.getLong(ochishen, 0L)
        // Compared with the stored MAKS, not with maks: stored 1_000_000 and now 1_050_000 skips
        // the write, now 1_070_000 rewrites it.
        val skachok = seichas > prefs.getLong(MAKS, 0L) + SDVIG_ZAPAS_MS
        // Запись нужна только при сдвиге MAKS или при вписывании нового id;
        // в остальных случаях prefs не трогаем.
        if (skachok || vpisan == 0L) {
            val editor = prefs.edit()
            if (skachok) editor.putLong(MAKS, seichas)
            if (vpisan == 0L) {
                // Stamped with maks, not seichas, so a clock set back does not backdate the first
                // sighting.
                editor.putLong(ochishen, maks)
                DiagLog.add("проба: новый телефон (${ochishen.takeLast(6)})")
            }
            editor.apply()
        }
        return if (vpisan != 0L) maks - vpisan else 0L
    }
}
