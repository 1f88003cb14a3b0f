package com.melvivel.shared

/**
 * Stability filter: a level must HOLD unchanged for [nado] ms before
 * it is returned for applying.
 *
 * Usage: each tick, feed the new raw level (or null). Returns the level to
 * apply — or null (nothing to apply yet).
 */
public class Ustoychivost(
    private val nado: Long = 8000L
) {
    /**
     * Null until a level is fed, and again after sbros.
     */
    private var klass: Int? = null
    private var changedAtMs: Long = 0

    /** Feeds the level for the current tick; returns it once it has held for [nado] ms, else null. */
    public fun podat(seichasMs: Long, k: Int?): Int? {
        // Any change, including to or from null, restarts the hold. With nado 8000, a level first
        // fed at 1000 is returned on every tick from 9000 on.
        if (k != klass) {
            klass = k
            changedAtMs = seichasMs
            return null            // the level has just changed — not held yet
        }
        if (k == null) return null // no level — nothing to apply
        // The level held if it has stood still for nado+ ms.
        return if (seichasMs - changedAtMs >= nado) k else null
    }

    /** Forget the last seen level. */
    public fun sbros() { klass = null }
}
