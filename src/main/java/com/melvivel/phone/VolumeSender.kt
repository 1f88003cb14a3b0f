package com.melvivel.phone

import com.melvivel.shared.SetVolume

internal suspend fun volumeSender(activity: MainActivity, v: Int) {
    // v is sent unchanged, with no range check here.
    activity.client.send(SetVolume(v))
}
