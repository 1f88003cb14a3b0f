package com.melvivel.phone.ui

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvivel.shared.Rezhim
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Главный экран: плашка телевизора, три круга (показ, файлы, настройки) и режимы;
 * пока идёт показ — «кинозал»: приборы, режимы, переключатели и «закончить просмотр».
 */
@Composable
fun HomeScreen(
    tvName: String?,
    nikogoNeVidno: Boolean,
    demo: Boolean,
    mirroring: Boolean,
    svyazRvyotsya: Boolean,
    onTv: () -> Unit,
    onPokaz: () -> Unit,
    onFaily: () -> Unit,
    onNastroyki: () -> Unit,
    onPomoshch: () -> Unit,
    sentFps: Double,
    sentMbit: Double,
    mirrored: Boolean,
    onMirroredChange: (Boolean) -> Unit,
    rastyanut: Boolean,
    onRastyanutChange: (Boolean) -> Unit,
    rezhim: Rezhim?,
    onRezhim: (Rezhim) -> Unit,
    rezhimStroka: String,
    overlayRazreshen: Boolean,
    onAllowOverlay: () -> Unit,
    nadpis: String?,
    onNadpis: () -> Unit,
    blok: Boolean,
    onKamery: (() -> Unit)?,
) {
    // Окно главного экрана — верх одного цвета, низ другого; уходя, кисть снимаем.
    DisposableEffect(Unit) {
        Oblik.kistOkna.value = Oblik.kistOknaGlavnyy
        HomeScreenOnDispose()
    }
    if (mirroring) {
        // Кинозал: идёт показ.
        TemnyyEkran()
        val context = LocalContext.current
        val signal by produceState<Int?>(null) {
            while (true) {
                value = signalWifi(context)
                delay(3_000)
            }
        }
        Column(
            Modifier.fillMaxSize().background(Oblik.noch).verticalScroll(rememberScrollState()).padding(20.dp),
        ) {
            Text("Идёт показ", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(
                if (svyazRvyotsya) "Связь с телевизором рвётся — восстанавливаю…" else "на «${tvName ?: "телевизор"}»",
                color = if (svyazRvyotsya) Oblik.zapis else Oblik.seryySvetlyy, fontSize = 15.sp,
            )
            Spacer(Modifier.height(16.dp))
            KinozalPriborySection(sentFps, sentMbit, signal, Locale("ru"))
            Spacer(Modifier.height(16.dp))
            HomeScreenKinozalPereklyuchateli(
                rezhim, onRezhim, rezhimStroka, overlayRazreshen, onAllowOverlay,
                mirrored, onMirroredChange, rastyanut, onRastyanutChange, onNastroyki,
            )()
            Spacer(Modifier.height(20.dp))
            KinozalStopButton(onPokaz)
        }
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Три круга в ряд: треть ширины на каждый, не больше 120 dp.
        val krug = ((maxWidth - 40.dp) / 3).coerceAtMost(120.dp)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Plashka(tvName, nikogoNeVidno, svyazRvyotsya, onTv)
            (nadpis ?: if (blok) "Доступ ограничен — оплатить" else null)?.let { tekst ->
                Text(
                    tekst,
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(if (blok) Oblik.trevogaSoft else Oblik.myodFon)
                        .clickable(onClick = onNadpis).padding(14.dp),
                    color = if (blok) Oblik.trevoga else Oblik.myodTekst, fontSize = 15.sp,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                Krug(Icons.Default.Cast, "Показать экран", Oblik.krugPokaz, Oblik.tekstPokaz, krug, onPokaz)
                Krug(Icons.Default.PhotoLibrary, "Видео и фото", Oblik.krugFaily, Oblik.tekstFaily, krug, onFaily)
                Krug(Icons.Default.Tune, "Настройки", Oblik.krugNastroyki, Oblik.terrakotaTekst, krug, onNastroyki)
            }
            if (onKamery != null) Krug(Icons.Default.Videocam, "Камеры", Oblik.gradient, Oblik.navy, krug * 0.7f, onKamery)
            RezhimKnopki(rezhim, onRezhim, rezhimStroka, false)
            if (demo) Text("DEMO-версия", color = Oblik.terrakotaTekst, fontSize = 13.sp)
            Text(
                "Как пользоваться ›",
                Modifier.clickable(onClick = onPomoshch).padding(vertical = 8.dp),
                color = Oblik.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Плашка телевизора: зелёная — подключён, розовая — нет; касание — к списку телевизоров. */
@Composable
private fun Plashka(tvName: String?, nikogoNeVidno: Boolean, svyazRvyotsya: Boolean, onTv: () -> Unit) {
    val est = tvName != null
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(if (est) Oblik.gradient else SolidColor(Oblik.ozhidanieRoza))
            .clickable(onClick = onTv).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (est) Icons.Default.CheckCircle else Icons.Default.Tv, null,
            Modifier.size(28.dp), tint = if (est) Color.White else Oblik.navy,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                tvName ?: "Телевизор не подключён",
                color = if (est) Color.White else Oblik.navy, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                when {
                    svyazRvyotsya -> "связь рвётся — переподключаюсь…"
                    est -> "подключён · коснитесь, чтобы сменить"
                    nikogoNeVidno -> "ищу телевизор в сети…"
                    else -> "коснитесь, чтобы подключиться"
                },
                color = if (est) Color.White.copy(alpha = 0.85f) else Oblik.seryy, fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun Krug(icon: ImageVector, label: String, brush: Brush, color: Color, size: Dp, onClick: () -> Unit) {
    Column(Modifier.width(size).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(size * 0.8f).clip(CircleShape).background(brush), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(size * 0.36f), tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** Кнопки режимов Кино / Игры / Слайды и строка текущих значений; null — свои настройки. */
@Composable
internal fun RezhimKnopki(rezhim: Rezhim?, onRezhim: (Rezhim) -> Unit, stroka: String, temnyy: Boolean) {
    val seryy = if (temnyy) Oblik.seryySvetlyy else Oblik.seryy
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (r in Rezhim.entries) {
                val vybran = r == rezhim
                val cvet = when {
                    vybran && temnyy -> Oblik.noch
                    vybran || temnyy -> Color.White
                    else -> Oblik.navy
                }
                Row(
                    Modifier.weight(1f).clip(RoundedCornerShape(50))
                        .background(
                            when {
                                vybran -> if (temnyy) Oblik.mint else Oblik.navy
                                temnyy -> Oblik.nochKartochka
                                else -> Oblik.kartochka
                            },
                        )
                        .border(1.5.dp, if (vybran) Color.Transparent else if (temnyy) Oblik.nochLiniya else Oblik.liniya, RoundedCornerShape(50))
                        .clickable { onRezhim(r) }.padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val ikonka = when (r) {
                        Rezhim.KINO -> Icons.Default.Movie
                        Rezhim.IGRY -> Icons.Default.SportsEsports
                        Rezhim.SLAYDY -> Icons.Default.Collections
                    }
                    Icon(ikonka, null, Modifier.size(18.dp), tint = cvet)
                    Spacer(Modifier.width(6.dp))
                    Text(r.nazvanie, color = cvet, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Text(rezhim?.poyasnenie ?: "Свои настройки", color = seryy, fontSize = 13.sp)
        if (stroka.isNotEmpty()) Text(stroka, color = seryy, fontSize = 13.sp)
    }
}

/** Строка-переключатель кинозала: значок, надпись и выключатель. */
@Composable
internal fun Pereklyuchatel(icon: ImageVector, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .border(1.dp, Oblik.nochLiniya, RoundedCornerShape(16.dp))
            .toggleable(checked, onValueChange = onChange)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Oblik.seryySvetlyy)
        Spacer(Modifier.width(14.dp))
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
        Switch(checked, null, colors = SwitchDefaults.colors(checkedTrackColor = Oblik.teal))
    }
}

/** Маленький прибор: подпись, значение и единица. */
@Composable
internal fun Pribor(label: String, value: String, modifier: Modifier, sub: String? = null) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(Oblik.nochKartochka).padding(12.dp)) {
        Text(label, color = Oblik.seryySvetlyy, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            if (sub != null) {
                Spacer(Modifier.width(4.dp))
                Text(sub, Modifier.padding(bottom = 3.dp), color = Oblik.seryySvetlyy, fontSize = 12.sp)
            }
        }
    }
}

/** Сила сигнала Wi-Fi, дБм; null — неизвестна. */
@Suppress("DEPRECATION")
private fun signalWifi(context: Context): Int? = runCatching {
    context.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo?.rssi
}.getOrNull()?.takeIf { it in -126..-1 }
