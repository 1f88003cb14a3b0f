package com.melvivel.phone

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.melvivel.shared.CastMessage
import com.melvivel.shared.Pause
import com.melvivel.shared.PlaybackState
import com.melvivel.shared.Resume
import com.melvivel.shared.Status

internal suspend fun togglePlaybackSender(activity: MainActivity, statusDelegate: State<Status?>) {
    val status by statusDelegate
    // A null status, or any state other than PLAYING, sends Resume, so unknown state resumes.
    val message: CastMessage = if (status?.state == PlaybackState.PLAYING) Pause else Resume
    activity.client.send(message)
}
