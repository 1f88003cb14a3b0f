package com.melvivel.phone

/**
 * Passes put unchanged to igratFaylKomandoy as a suspend call.
 */
suspend fun playFileCommand(activity: MainActivity, put: String) {
    activity.igratFaylKomandoy(put)
}
