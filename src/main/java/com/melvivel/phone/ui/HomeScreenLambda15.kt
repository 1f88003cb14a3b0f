package com.melvivel.phone.ui

import androidx.compose.runtime.Composer
import com.melvivel.shared.Rezhim

/**
 * Captures the smaller set of screen values that homeScreenBlock15 takes. Fields never change
 * after construction.
 */
class HomeScreenLambda15(
    val title: String,
    val selected: Boolean,
    val widthDp: Double,
    val heightDp: Double,
    val highlighted: Boolean,
    val onMirroredChange: (Boolean) -> Unit,
    val active: Boolean,
    val onBoolChange: (Boolean) -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val rezhim: Rezhim,
    val onRezhim: ((Rezhim) -> Unit),
    val subtitle: String,
    val visible: Boolean,
    val onAction14: () -> Unit,
    val left: Int,
    val top: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // p1 must be a Composer and p2 an Int, or the casts throw ClassCastException.
        return homeScreenBlock15(title, selected, widthDp, heightDp, highlighted, onMirroredChange, active, onBoolChange, onAction8, onAction9, rezhim, onRezhim, subtitle, visible, onAction14, left, top, p1 as Composer, p2 as Int)
    }
}
