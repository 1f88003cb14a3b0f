package com.melvivel.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Clears the TV hint flag on tap; the caller's content lambda supplies the label.
 */
@Composable
fun PodskazkaTvDismissButton(podskazkaTv: MutableState<Boolean>, content: @Composable RowScope.() -> Unit) {
    val function = { podskazkaTv.value = false }
    TextButton(function, content = content)
}
