package com.melvivel.tv

import android.app.Activity

object TvDostup {

    /** Текст отказа, когда пробный период на телевизоре закончился. */
    const val NELZYA_TEKST =
        "Пробный период на телевизоре закончился — оплатите на телевизоре или в MelviVel на телефоне"

    @Volatile var mozhno: (() -> Boolean)? = null
    @Volatile var tvOstalos: (() -> Long)? = null
    @Volatile var nadpis: (() -> String)? = null
    @Volatile var privetstvie: ((Activity) -> Unit)? = null
    /** Окно «оплатить на телевизоре». */
    @Volatile var oknoOplaty: Boolean = false
    /** Открыть окно оплаты. */
    @Volatile var otkrytOplatu: ((Activity) -> Unit)? = null
    @Volatile var telefonSkazal: ((Long) -> Unit)? = null
    @Volatile var nelzya: (() -> Unit)? = null
}
