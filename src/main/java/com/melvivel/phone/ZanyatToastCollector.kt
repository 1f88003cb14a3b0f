/*
 * Shows a long toast on the activity for each emitted string, inserting that string into the
 * message text.
 */
package com.melvivel.phone

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

class ZanyatToastCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(
            activity,
            "Телевизор «$value» занят другим телефоном. Подключиться можно, когда тот отключится.",
            Toast.LENGTH_LONG
        ).show()
    }
}
