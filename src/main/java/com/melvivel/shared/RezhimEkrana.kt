package com.melvivel.shared

/**
 * Один режим экрана: его идентификатор и частота обновления в герцах.
 */
data class RezhimEkrana(val id: Int, val hz: Float)
