/*
 * The three playback states: idle, playing and paused.
 */
package com.melvivel.shared

enum class PlaybackState { IDLE, PLAYING, PAUSED }
