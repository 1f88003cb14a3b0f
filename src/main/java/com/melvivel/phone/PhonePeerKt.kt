package com.melvivel.phone

import kotlin.math.min

/** Верхний предел битрейта видео, кбит/с. */
private const val CHISTO_KBIT = 31_000

/** Битрейт звука, кбит/с. */
private const val ZVUK_KBIT = 160

/** Доля от предела, которую берём потолком. */
private const val POL_DOLYA = 0.8

/** Потолок битрейта в битах/с: доля [POL_DOLYA] от меньшего из maxBps и предела. */
internal fun polBps(maxBps: Int): Int = (min(maxBps, CHISTO_KBIT * 1000) * POL_DOLYA).toInt()

/** Стартовый битрейт: меньшее из maxBps и предела. */
internal fun startBps(maxBps: Int): Int = min(maxBps, CHISTO_KBIT * 1000)
