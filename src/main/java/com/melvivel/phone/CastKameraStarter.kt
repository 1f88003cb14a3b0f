package com.melvivel.phone

internal suspend fun castKameraStarter(activity: MainActivity, ssylka: String, nazvanie: String) {
    // ssylka and nazvanie are passed through unchanged, without checks here.
    activity.castController.castKamera(ssylka, nazvanie)
}
