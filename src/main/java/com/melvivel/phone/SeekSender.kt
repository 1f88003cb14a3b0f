package com.melvivel.phone

import com.melvivel.shared.Seek

internal suspend fun seekSender(activity: MainActivity, pos: Long) {
    // pos goes into Seek as given, with no range check here.
    activity.client.send(Seek(pos))
}
