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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Общие фирменные цвета и кисти приложения.
 */
object Oblik {
    /**
     * Colours are ARGB, and the leading FF makes each one fully opaque.
     */
    val navy = Color(0xFF0F2C5C)
    val teal = Color(0xFF0AA88F)
    val tealDeep = Color(0xFF0A8F7A)
    val mint = Color(0xFF1BD6B1)
    val mintSoft = Color(0xFFEAF7F3)
    /** Общий фон экрана. */
    val fon = Color(0xFFF3F6F8)
    val kartochka = Color(0xFFFFFFFF)
    val seryy = Color(0xFF5B708A)
    val seryySvetlyy = Color(0xFF8DA8C0)
    val liniya = Color(0xFFE5ECF1)
    /** Акцент ошибки. */
    val trevoga = Color(0xFFE5483B)
    val trevogaSoft = Color(0xFFFDE8E6)
    /** Акцент ожидания. */
    val ozhidanie = Color(0xFFFBF0EC)
    val ozhidanieRoza = Color(0xFFF2D0C6)

    val terrakotaTekst = Color(0xFFA3412E)
    val terrakotaFon = Color(0xFFF7E4DF)
    val terrakotaRamka = Color(0xFFE9C3B9)
    val fialkaTekst = Color(0xFF5A3FC0)
    val fialkaFon = Color(0xFFECE8FA)
    val fialkaRamka = Color(0xFFCFC5F1)
    val myodTekst = Color(0xFF8A5A00)
    val myodFon = Color(0xFFFBF1DC)
    val myodRamka = Color(0xFFEED7A6)

    /**
     * No start or end is given, so the gradient spans the whole drawn area from top-left to
     * bottom-right.
     */
    val krugPokaz = Brush.linearGradient(listOf(mint, teal, navy))
    val krugFaily = Brush.linearGradient(
        listOf(
            Color(0xFF5AA8FF),
            Color(0xFF2F6FE0),
            navy,
        )
    )

    /** Кисть кнопки настроек. */
    val krugNastroyki = Brush.linearGradient(
        listOf(
            Color(0xFFF0A898),
            Color(0xFFC9705E),
            Color(0xFF8E3B2C),
        )
    )

    val tekstPokaz = Color(0xFF0A7F6C)
    val tekstFaily = Color(0xFF2F6FE0)

    /**
     * Both stops are 24% opaque, so the layer beneath shows through. The panel brush below uses
     * only 5%.
     */
    val fonGlavnyy = Brush.verticalGradient(
        listOf(navy.copy(alpha = 0.24f), teal.copy(alpha = 0.24f)),
    )
    val fonPaneli = Brush.horizontalGradient(
        listOf(navy.copy(alpha = 0.05f), teal.copy(alpha = 0.05f)),
    )

    /** Верхняя половина окна одного цвета, нижняя — другого, с резкой границей посередине. */
    val kistOknaGlavnyy = Brush.verticalGradient(
        0f to Color(0xFFBCC6D3),
        0.5f to Color(0xFFBCC6D3),
        0.5f to Color(0xFFF4F8F8),
        1f to Color(0xFFF4F8F8),
    )

    /** Цвета ночной палитры. */
    val noch = Color(0xFF081829)
    val nochKartochka = Color(0xFF0F2438)
    val nochLiniya = Color(0xFF1B2A40)
    val zapis = Color(0xFFFF5A4E)

    /**
     * This is the same diagonal as krugPokaz, but without the mint stop.
     */
    val gradient = Brush.linearGradient(
        listOf(navy, teal),
    )

    /** Сплошной фон окна. */
    val fonOkna = mutableStateOf(fon)

    /** Кисть фона окна; null, если кисть не задана. */
    val kistOkna = mutableStateOf<Brush?>(null)
}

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
