/*
 * Emits four bullet-prefixed Abzats paragraphs, in declaration order, listing checks to try when
 * the phone cannot find the TV.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val BulletList: @Composable ColumnScope.() -> Unit = {
    Abzats("• MelviVel открыт на телевизоре, а не свёрнут.")
    Abzats("• Телефон и телевизор в одной сети Wi-Fi (или телевизор — на точке доступа телефона).")
    Abzats("• Подождите несколько секунд: телефон ищет сам.")
    Abzats("• Не помогло — закройте MelviVel на телевизоре и откройте снова.")
}
