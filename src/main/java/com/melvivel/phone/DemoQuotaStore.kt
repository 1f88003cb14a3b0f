/*
 * Stores demo quota state in private preferences and builds a quota with no free time and a
 * one-hour cooldown, timed by both the wall clock and the elapsed clock. Load and save use the
 * same four keys. A missing usage value reads as 0, and missing cooldown values read as -1.
 */
package com.melvivel.phone

import android.content.Context
import android.os.SystemClock
import com.melvivel.shared.DemoQuota
import com.melvivel.shared.QuotaState

/**
 * Хранение состояния демо-квоты. Бесплатного времени нет (0), после исчерпания — час ожидания.
 */
object DemoQuotaStore {
    /**
     * 60 × 60 × 1000 ms, one hour.
     */
    const val COOLDOWN_MS = 3600000L
    private const val PREFS = "demo_quota"

    fun quota(): DemoQuota =
        DemoQuota(0L, COOLDOWN_MS, System::currentTimeMillis, SystemClock::elapsedRealtime)

    fun load(context: Context): QuotaState { val p = context.getSharedPreferences(PREFS, 0); return QuotaState(p.getLong("usedMs", 0), p.getLong("cooldownStartElapsed", -1), p.getLong("cooldownEndElapsed", -1), p.getLong("cooldownEndWall", -1)) }

    fun save(context: Context, state: QuotaState) { context.getSharedPreferences(PREFS, 0).edit().putLong("usedMs", state.usedMs).putLong("cooldownStartElapsed", state.cooldownStartElapsed).putLong("cooldownEndElapsed", state.cooldownEndElapsed).putLong("cooldownEndWall", state.cooldownEndWall).apply() }

    /**
     * Always false, whatever state is stored.
     */
    fun isDemo(): Boolean = false
}
