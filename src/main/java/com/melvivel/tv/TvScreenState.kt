package com.melvivel.tv

/** Все экраны приложения — sealed interface: компилятор заставит покрыть каждый в when. */
sealed interface TvScreenState {
    data class Idle(val deviceName: String, val clientConnected: Boolean) : TvScreenState
    data class Photo(val url: String, val title: String) : TvScreenState
    data class Video(val title: String) : TvScreenState
    /**
     * copy() keeps the same MirrorPlayer reference, and equality relies on MirrorPlayer's own
     * equals.
     */
    data class Mirror(val player: MirrorPlayer, val demo: Boolean) : TvScreenState
    data class Audio(val title: String) : TvScreenState
}
