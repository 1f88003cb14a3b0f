package com.melvivel.phone

private const val AUTO_TUNE_READY = false

/**
 * 12_000 ms is twelve seconds.
 */
private const val MEASURE_AFTER_MS = 12_000L
private const val MAX_WATCHDOG_STEPS = 4
