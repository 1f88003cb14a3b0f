package com.melvivel.shared

/**
 * Решение по квоте: можно вещать ещё [Allowed.remainingMs] или ждать [Blocked.waitMs].
 */
sealed interface QuotaVerdict {
    /**
     * As data classes, verdicts with equal durations compare equal.
     */
    data class Allowed(val remainingMs: Long) : QuotaVerdict
    data class Blocked(val waitMs: Long) : QuotaVerdict
}
