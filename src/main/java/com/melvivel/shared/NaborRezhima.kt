/*
 * Plain value holder for four integer settings, with no serialization annotations.
 */
package com.melvivel.shared

data class NaborRezhima(
    val potokKbit: Int,
    val kadry: Int,
    val syomka: Int,
    val sglazhMs: Int,
)
