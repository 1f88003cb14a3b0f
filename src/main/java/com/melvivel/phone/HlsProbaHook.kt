package com.melvivel.phone

import android.content.Context
import android.content.Intent

/** Точки подключения HLS-пробы: запрос разрешения, выдача разрешения и остановка. */
object HlsProbaHook {
    /**
     * Volatile, so a hook assigned on one thread is visible on others. Each is null until
     * assigned.
     */
    @Volatile var onGranted: ((Context, Int, Intent) -> Unit)? = null
    @Volatile var requestPermission: (() -> Unit)? = null
    @Volatile var stop: (() -> Unit)? = null
}
