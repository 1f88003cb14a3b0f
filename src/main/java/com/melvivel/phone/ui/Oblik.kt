package com.melvivel.phone.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Общие фирменные цвета и кисти приложения.
 */
object Oblik {
    /**
     * Colours are ARGB, and the leading FF makes each one fully opaque.
     */
    val Navy = Color(0xFF0F2C5C)
    val Teal = Color(0xFF0AA88F)
    val TealDeep = Color(0xFF0A8F7A)
    val Mint = Color(0xFF1BD6B1)
    val MintSoft = Color(0xFFEAF7F3)
    /** Общий фон экрана. */
    val Fon = Color(0xFFF3F6F8)
    val Kartochka = Color(0xFFFFFFFF)
    val Seryy = Color(0xFF5B708A)
    val SeryySvetlyy = Color(0xFF8DA8C0)
    val Liniya = Color(0xFFE5ECF1)
    /** Акцент ошибки. */
    val Trevoga = Color(0xFFE5483B)
    val TrevogaSoft = Color(0xFFFDE8E6)
    /** Акцент ожидания. */
    val Ozhidanie = Color(0xFFFBF0EC)
    val OzhidanieRoza = Color(0xFFF2D0C6)

    val TerrakotaTekst = Color(0xFFA3412E)
    val TerrakotaFon = Color(0xFFF7E4DF)
    val TerrakotaRamka = Color(0xFFE9C3B9)
    val FialkaTekst = Color(0xFF5A3FC0)
    val FialkaFon = Color(0xFFECE8FA)
    val FialkaRamka = Color(0xFFCFC5F1)
    val MyodTekst = Color(0xFF8A5A00)
    val MyodFon = Color(0xFFFBF1DC)
    val MyodRamka = Color(0xFFEED7A6)

    /**
     * No start or end is given, so the gradient spans the whole drawn area from top-left to
     * bottom-right.
     */
    val KrugPokaz = Brush.linearGradient(listOf(Mint, Teal, Navy))
    val KrugFaily = Brush.linearGradient(
        listOf(
            Color(0xFF5AA8FF),
            Color(0xFF2F6FE0),
            Navy,
        )
    )

    /** Кисть кнопки настроек. */
    val KrugNastroyki = Brush.linearGradient(
        listOf(
            Color(0xFFF0A898),
            Color(0xFFC9705E),
            Color(0xFF8E3B2C),
        )
    )

    val TekstPokaz = Color(0xFF0A7F6C)
    val TekstFaily = Color(0xFF2F6FE0)

    /**
     * Both stops are 24% opaque, so the layer beneath shows through. The panel brush below uses
     * only 5%.
     */
    val FonGlavnyy = Brush.verticalGradient(
        listOf(Navy.copy(alpha = 0.24f), Teal.copy(alpha = 0.24f)),
    )
    val FonPaneli = Brush.horizontalGradient(
        listOf(Navy.copy(alpha = 0.05f), Teal.copy(alpha = 0.05f)),
    )

    /** Верхняя половина окна одного цвета, нижняя — другого, с резкой границей посередине. */
    val KistOknaGlavnyy = Brush.verticalGradient(
        0f to Color(0xFFBCC6D3),
        0.5f to Color(0xFFBCC6D3),
        0.5f to Color(0xFFF4F8F8),
        1f to Color(0xFFF4F8F8),
    )

    /** Цвета ночной палитры. */
    val Noch = Color(0xFF081829)
    val NochKartochka = Color(0xFF0F2438)
    val NochLiniya = Color(0xFF1B2A40)
    val Zapis = Color(0xFFFF5A4E)

    /**
     * This is the same diagonal as KrugPokaz, but without the mint stop.
     */
    val Gradient = Brush.linearGradient(
        listOf(Navy, Teal),
    )

    /** Сплошной фон окна. */
    val fonOkna = mutableStateOf(Fon)

    /** Кисть фона окна; null, если кисть не задана. */
    val kistOkna = mutableStateOf<Brush?>(null)
}
