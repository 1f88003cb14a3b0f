package com.melvivel.phone

import android.app.Activity

/**
 * Точки подключения проверки доступа. Пока колбэки не заданы, доступ открыт.
 */
object Dostup {
    @Volatile var proverka: ((Activity, () -> Unit) -> Unit)? = null
    @Volatile var privetstvie: ((Activity) -> Unit)? = null
    @Volatile var nadpis: (() -> String?)? = null


    @Volatile var otkrytOplatu: ((Activity) -> Unit)? = null
    @Volatile var tvNaiden: ((String) -> Unit)? = null
    @Volatile var tekushchiyTv: (() -> String?)? = null
    @Volatile var proveritSeichas: (() -> Unit)? = null
    @Volatile var zablokirovan: (() -> Boolean)? = null
    /**
     * With no callback set, this always returns false.
     */
    fun blok(): Boolean = zablokirovan?.invoke() ?: false

    /** Без заданной проверки сразу выполняет [dalshe]. */
    fun pustit(a: Activity, dalshe: () -> Unit) {
        val p = proverka
        // The callback is read once, so it cannot change between the null check and the call.
        if (p == null) dalshe() else p(a, dalshe)
    }
}
