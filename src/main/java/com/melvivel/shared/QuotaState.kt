package com.melvivel.shared

/** Состояние квоты эфирного времени. */
data class QuotaState(
    /** Израсходованное эфирное время, мс. */
    val usedMs: Long = 0,

    /**
     * Границы кулдауна по монотонным и по настенным часам; -1, пока кулдауна нет.
     */
    val cooldownStartElapsed: Long = -1,
    val cooldownEndElapsed: Long = -1,
    val cooldownEndWall: Long = -1,
) {
    /**
     * Only the start mark is checked. -1 means no cooldown, and 0 already counts as active.
     */
    val inCooldown: Boolean get() = cooldownStartElapsed >= 0
}
