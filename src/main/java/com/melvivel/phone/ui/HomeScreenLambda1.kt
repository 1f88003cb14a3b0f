package com.melvivel.phone.ui

import androidx.compose.runtime.Composer
import com.melvivel.shared.Rezhim

/**
 * Holds every value homeScreenBlock1 needs so it can run later as a two-argument function. Fields
 * are fixed at construction, so changed screen state needs a new instance.
 */
class HomeScreenLambda1(
    val rezhimStroka: String,
    val overlayRazreshen: Boolean,
    val mirrored: Boolean,
    val rastyanut: Boolean,
    val enabled: Boolean,
    val onAllowOverlay: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val widthDp: Double,
    val heightDp: Double,
    val highlighted: Boolean,
    val onMirroredChange: (Boolean) -> Unit,
    val selected: Boolean,
    val onRastyanutChange: (Boolean) -> Unit,
    val rezhim: Rezhim,
    val onRezhim: ((Rezhim) -> Unit),
    val title: String,
    val active: Boolean,
    val onAction20: () -> Unit,
    val subtitle: String,
    val onAction22: () -> Unit,
    val visible: Boolean,
    val onAction24: () -> Unit,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Arguments go by position, and many share a type (Boolean, () -> Unit), so a swap still
        // compiles. p1 must be a Composer and p2 an Int, or the casts throw ClassCastException.
        return homeScreenBlock1(rezhimStroka, overlayRazreshen, mirrored, rastyanut, enabled, onAllowOverlay, onAction6, onAction7, onAction8, onAction9, widthDp, heightDp, highlighted, onMirroredChange, selected, onRastyanutChange, rezhim, onRezhim, title, active, onAction20, subtitle, onAction22, visible, onAction24, left, top, right, bottom, p1 as Composer, p2 as Int)
    }
}
