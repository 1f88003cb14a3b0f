package com.melvivel.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PodskazkaTvOpenButton(
    activity: MainActivity,
    podskazkaTv: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    // Unlike the dismiss button, this tap also switches to the TV version after hiding the hint.
    val function = { openPodskazkaTv(activity, podskazkaTv) }
    TextButton(function, content = content)
}

// Hides the hint and switches to the TV version.
private fun openPodskazkaTv(activity: MainActivity, podskazkaTv: MutableState<Boolean>) {
    podskazkaTv.value = false
    activity.versiyaDlyaTv()
}
