package com.melvivel.phone

import com.melvivel.shared.Stop

internal suspend fun stopSender(activity: MainActivity) {
    // Sends Stop whatever the current playback state is.
    activity.client.send(Stop)
}
