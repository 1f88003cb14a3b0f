package com.melvivel.phone.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** Светлая цветовая схема приложения на фирменных цветах [Oblik]. */
private val shema: ColorScheme = lightColorScheme(
    primary = Oblik.teal,
    onPrimary = Color.White,
    primaryContainer = Oblik.mintSoft,
    onPrimaryContainer = Oblik.navy,
    secondary = Oblik.navy,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3EAF3),
    onSecondaryContainer = Oblik.navy,
    tertiary = Oblik.tealDeep,
    tertiaryContainer = Color(0xFFD3F3EA),
    onTertiaryContainer = Oblik.navy,
    background = Oblik.fon,
    onBackground = Oblik.navy,
    surface = Oblik.fon,
    onSurface = Oblik.navy,
    surfaceVariant = Color(0xFFE9EFF3),
    onSurfaceVariant = Oblik.seryy,
    error = Oblik.trevoga,
    errorContainer = Oblik.trevogaSoft,
    onErrorContainer = Color(0xFF7A1C14),
    outline = Color(0xFFC9D5DF),
    outlineVariant = Oblik.liniya,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color(0xFFEEF3F6),
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

/**
 * Пока находится в композиции, переключает фон окна на тёмный [Oblik.noch];
 * при выходе возвращает обычный [Oblik.fon].
 */
@Composable
fun TemnyyEkran() {
    // Keyed on Unit, so it runs once per entry into composition. On leaving it always sets
    // Oblik.fon, not the value it replaced: if two TemnyyEkran overlap, the first to leave makes
    // the background light again.
    DisposableEffect(Unit) {
        Oblik.fonOkna.value = Oblik.noch
        onDispose {
            Oblik.fonOkna.value = Oblik.fon
        }
    }
}

/**
 * Корневая тема: применяет [shema], красит фон окна в текущий [Oblik.fonOkna]
 * (или узором [Oblik.kistOkna], если он задан) и подстраивает цвет значков
 * системных панелей под фон.
 */
@Composable
fun KastTheme(content: @Composable () -> Unit) {
    val fon = Oblik.fonOkna.value
    val view = LocalView.current
    // Runs after every successful composition, so the bar icons follow each change of fon.
    SideEffect {
        // A context that is not itself an Activity, such as a wrapper, fails this cast and the
        // bars are left unchanged.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // Тёмные значки панелей только на обычном светлом фоне
        val svetlyy = fon == Oblik.fon
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.isAppearanceLightStatusBars = svetlyy
        insetsController.isAppearanceLightNavigationBars = svetlyy
    }
    MaterialTheme(colorScheme = shema) {
        val kist = Oblik.kistOkna.value
        // With kist set, the surface is transparent so the brush shows, while the bar icons still
        // follow fon.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .then(if (kist != null) Modifier.background(kist) else Modifier),
            color = if (kist != null) Color.Transparent else fon,
            content = content,
        )
    }
}
