package com.melvivel.shared

import kotlin.ranges.coerceAtLeast

/**
 * Bepul demo vaqti limiti: limit sarflangach sovutish davri boshlanadi,
 * u tugagach holat qaytadan tiklanadi.
 *
 * Vaqt manbalari parametr sifatida beriladi: [wallNow] devor soati,
 * [elapsedNow] ishga tushgandan beri o‘tgan vaqt.
 */
class DemoQuota(
    private val limitMs: Long,
    private val cooldownMs: Long,
    private val wallNow: () -> Long,
    private val elapsedNow: () -> Long,
) {
    /** Ruxsat yoki blok hukmini va yangilangan holatni qaytaradi. */
    fun evaluate(state: QuotaState): Pair<QuotaVerdict, QuotaState> {
        if (state.inCooldown) {
            // O‘tgan vaqt sovutish boshlanganidagidan kichik bo‘lsa, hisoblagich
            // qayta boshlangan: qolgan vaqt devor soati bo‘yicha hisoblanadi.
            val remaining = if (elapsedNow() < state.cooldownStartElapsed) {
                state.cooldownEndWall - wallNow()
            } else {
                state.cooldownEndElapsed - elapsedNow()
            }
            return if (remaining > 0L) QuotaVerdict.Blocked(remaining) to state
            else QuotaVerdict.Allowed(limitMs) to QuotaState() // sovutish tugadi – holat tiklanadi
        }
        val left = limitMs - state.usedMs
        return if (left > 0L) QuotaVerdict.Allowed(left) to state
        else QuotaVerdict.Blocked(cooldownMs) to startCooldown(state.usedMs)
    }

    /** [deltaMs] ni (manfiy bo‘lsa 0) sarflangan vaqtga qo‘shadi; limitga yetganda sovutish boshlanadi. */
    fun consume(state: QuotaState, deltaMs: Long): QuotaState {
        val newUsed = state.usedMs + deltaMs.coerceAtLeast(0L)
        return if (newUsed >= limitMs) startCooldown(newUsed) else state.copy(usedMs = newUsed)
    }

    private fun startCooldown(usedMs: Long) = QuotaState(
        usedMs = usedMs,
        cooldownStartElapsed = elapsedNow(),
        cooldownEndElapsed = elapsedNow() + cooldownMs,
        cooldownEndWall = wallNow() + cooldownMs,
    )
}
