package com.melvivel.tv

/**
 * Nanosecond values: 20 ms, 10 s, 50 ms and 3 s. MAX_QUEUE_BYTES is 4 × 1024 × 1024.
 */
private const val CATCH_UP_STEP_NS = 20_000_000L
private const val HEAL_COOLDOWN_NS = 10_000_000_000L
private const val HOPELESS_LAG_MS = 2500L
private const val LAG_SLACK_MS = 120L
private const val MAX_QUEUE_BYTES = 4_194_304
private const val OUTPUT_LEAD_NS = 50_000_000L
private const val RENDER_LEAD_NS = 50_000_000L
private const val SAMPLE_RATE = 44100
private const val STUCK_LIMIT_NS = 3_000_000_000L
