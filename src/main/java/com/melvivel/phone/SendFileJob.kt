package com.melvivel.phone

import android.net.Uri

/** Отправить файл на телевизор. */
internal class SendFileJob(
    private val activity: MainActivity,
    private val uri: Uri,
) {
    /**
     * The display name is resolved from the uri before sending starts.
     */
    suspend fun run() {
        activity.castController.sendFile(uri, activity.displayNameOf(uri))
    }
}
