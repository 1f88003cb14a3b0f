/*
 * Draws the TV-picking screen from the endpoints and connection it is given. The header text
 * follows the connection state and the endpoint count. An animated radar places up to six
 * endpoints as tappable tiles, and a list below it shows every endpoint. A manual address form
 * appears only while the list is empty. No connection logic lives here: radar tiles and list rows
 * pass the tapped TvEndpoint to onConnect, and the form hands its trimmed text to
 * onConnectByAddress, then waits for the done callback to clear its busy flag and set its error
 * flag.
 */
package com.melvivel.phone.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.melvivel.phone.ConnectionState
import com.melvivel.phone.TvEndpoint
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stateless about connections: everything shown comes from endpoints and connection. If the caller
 * leaves onConnectByAddress at its default, done(false) is called at once, so the manual form
 * always ends with the failure message. A null onBack hides the back button.
 */
@Composable
fun ConnectScreen(
    endpoints: List<TvEndpoint>,
    connection: ConnectionState,
    onConnect: (TvEndpoint) -> Unit,
    onConnectByAddress: (host: String, done: (Boolean) -> Unit) -> Unit = { _, done -> done(false) },
    onBack: (() -> Unit)? = null,
) {
    TemnyyEkran()

        // Радар подстраивается под доступную площадь.
        BoxWithConstraints(Modifier.fillMaxSize().background(Oblik.noch)) {
            // The diameter is capped by width and by a 320dp ceiling, with at least 200dp allowed
            // from the height side. For a 360×800dp screen: min(320, 320)=320 and max(440,
            // 200)=440, giving 320dp. For 300×300dp: min(260, 320)=260 and max(165, 200)=200,
            // giving 200dp.
            val radarSize = min(min(maxWidth - 40.dp, 320.dp), maxOf(maxHeight * 0.55f, 200.dp))

            // Scrolling keeps the radar, the list and the address form reachable when together
            // they are taller than the screen.
            Column(
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад", tint = Color.White)
                    }
                } else {
                    // A 48dp spacer, the default IconButton size, keeps the header row the same
                    // height whether or not the back button is shown.
                    Spacer(Modifier.width(48.dp))
                }
                Spacer(Modifier.weight(1f))
            }

            // Branches are checked in order, so a Connecting or Connected state overrides the
            // endpoint count. The count wording is only used when there are two or more endpoints.
            val заголовок = when {
                connection is ConnectionState.Connecting -> "Подключаюсь…"
                connection is ConnectionState.Connected -> "Подключено"
                endpoints.isEmpty() -> "Ищу телевизоры"
                endpoints.size == 1 -> "Нашёл телевизор"
                else -> "Нашёл ${endpoints.size} ${skolkoTv(endpoints.size)}"
            }
            Text(
                заголовок,
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            val подпись = when {
                // The smart cast from the `is` check gives access to connection.name inside the
                // string.
                connection is ConnectionState.Connecting -> "Связываюсь с «${connection.name}»…"
                connection is ConnectionState.Connected -> "На связи: ${connection.name}"
                endpoints.isEmpty() -> "Та же Wi-Fi сеть, без интернета и без проводов"
                else -> "Коснитесь телевизора, чтобы подключиться"
            }
            Text(
                подпись,
                color = Oblik.seryySvetlyy, fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(20.dp))
            Radar(radarSize, endpoints, connection, onConnect)
            Spacer(Modifier.height(20.dp))

            // Список под радаром — те же телевизоры.
            endpoints.forEachIndexed { i, tv ->
                val идёт = (connection as? ConnectionState.Connecting)?.name == tv.name
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (i == 0) Oblik.nochKartochka else Oblik.nochKartochka.copy(alpha = 0.7f))
                        .border(
                            1.dp,
                            if (i == 0) Oblik.mint.copy(alpha = 0.5f) else Oblik.nochLiniya,
                            RoundedCornerShape(16.dp),
                        )
                        .clickable { onConnect(tv) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Tv, null, tint = if (i == 0) Oblik.mint else Oblik.seryySvetlyy)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(tv.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(tv.host, color = Oblik.seryySvetlyy, fontSize = 13.sp)
                    }
                    // This pill is plain text; the tap is handled by the clickable on the whole
                    // row.
                    Text(
                        if (идёт) "…" else "Подключиться",
                        color = Oblik.noch,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(Oblik.mint)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }

            // Подключение по адресу — запасной вход, когда обнаружение
            // не сработало.
            var showHelp by remember { mutableStateOf(false) }
            // Справка раскрывается сама, когда телевизоров не видно.
            LaunchedEffect(endpoints.isEmpty()) {
                // The effect is keyed on emptiness, so it runs on first composition and again
                // whenever the list switches between empty and non-empty. It only ever sets
                // showHelp to true. The form is then hidden by the emptiness check below, not by
                // resetting the flag.
                if (endpoints.isEmpty() && !showHelp) showHelp = true
            }
            // The three fields below are remembered inside this branch. When endpoints appear and
            // the branch leaves composition, they are discarded, so the form comes back with an
            // empty address and no error.
            if (showHelp && endpoints.isEmpty()) {
                var address by remember { mutableStateOf("") }
                var addressing by remember { mutableStateOf(false) }
                var addressFailed by remember { mutableStateOf(false) }
                Spacer(Modifier.height(8.dp))
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Oblik.nochKartochka)
                        .padding(18.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Телевизор не находится?", color = Color.White, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Так бывает, когда телевизор подключён кабелем или сеть " +
                            "не пропускает поиск. Введите адрес телевизора — он " +
                            "написан в приложении на самом телевизоре, вида 192.168.1.72.",
                        color = Oblik.seryySvetlyy, fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it; addressFailed = false },
                        singleLine = true,
                        label = { Text("IP-адрес телевизора") },
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            cursorColor = Oblik.mint,
                            focusedBorderColor = Oblik.mint,
                            unfocusedBorderColor = Oblik.nochLiniya,
                            focusedLabelColor = Oblik.mint,
                            unfocusedLabelColor = Oblik.seryySvetlyy,
                        ),
                    )
                    if (addressFailed) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Телевизор по этому адресу не отозвался. Проверьте, " +
                                "что на нём открыто приложение и что оба в одной сети.",
                            color = Color(0xFFFF8A80), fontSize = 13.sp,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // addressing disables the button and changes its label until the done callback
                    // runs. That callback clears the busy flag and shows the failure text when ok
                    // is false. Surrounding whitespace is trimmed before the address is passed on.
                    Button(
                        onClick = {
                            addressing = true
                            addressFailed = false
                            onConnectByAddress(address.trim()) { ok ->
                                addressing = false
                                addressFailed = !ok
                            }
                        },
                        enabled = address.isNotBlank() && !addressing,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Oblik.mint, contentColor = Oblik.noch,
                        ),
                    ) {
                        Text(if (addressing) "Подключаюсь…" else "Подключиться", fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            }
        }
}

/**
 * Picks the Russian noun form for a count. Teens are checked first so that 11–14 take the genitive
 * plural. Examples: 2 gives телевизора; 11 and 112 give телевизоров (remainder 11 or 12); 21 gives
 * телевизор (21 % 100 = 21 is not in 11..14, and 21 % 10 = 1); 5 gives телевизоров.
 */
private fun skolkoTv(n: Int): String = when {
    n % 100 in 11..14 -> "телевизоров"
    n % 10 == 1 -> "телевизор"
    n % 10 in 2..4 -> "телевизора"
    else -> "телевизоров"
}

@Composable
private fun Radar(
    diameter: Dp,
    endpoints: List<TvEndpoint>,
    connection: ConnectionState,
    onConnect: (TvEndpoint) -> Unit,
) {
    // One infinite transition drives both animations and keeps them running for as long as Radar
    // is composed.
    val transition = rememberInfiniteTransition(label = "радар")
    // Луч вращается непрерывно.
    val angle by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "луч",
    )
    // Ядро пульсирует.
    val pulse by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "пульс",
    )

    Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
        // Кольца-дальности.
        Canvas(Modifier.fillMaxSize()) {
            // The three rings have radii r/3, 2r/3 and r. With a 320dp box, r is 160dp in pixels,
            // so the rings sit at about 53, 107 and 160dp.
            val r = size.minDimension / 2f
            for (i in 1..3) {
                drawCircle(
                    color = Oblik.nochLiniya,
                    radius = r * i / 3f,
                    style = Stroke(width = 1.5f),
                )
            }
        }

        // Сектор-луч радара.
        Canvas(Modifier.fillMaxSize().rotate(angle)) {
            val r = size.minDimension / 2f
            // A full 360° disc filled with a sweep gradient that is transparent over its first 80%
            // and fades up to teal over the last 20% (72°). Rotating the canvas by angle moves
            // this bright wedge around the centre.
            drawArc(
                brush = Brush.sweepGradient(
                    0f to Color.Transparent,
                    0.8f to Color.Transparent,
                    1f to Oblik.teal.copy(alpha = 0.55f),
                    center = Offset(size.width / 2f, size.height / 2f),
                ),
                startAngle = 0f, sweepAngle = 360f, useCenter = true,
                topLeft = Offset(size.width / 2f - r, size.height / 2f - r),
                size = Size(r * 2, r * 2),
            )
        }

        // Центр — вы, телефон.
        Box(
            Modifier.size(diameter * 0.22f)
                .clip(CircleShape)
                .background(Oblik.noch)
                .border(3.dp, Oblik.mint.copy(alpha = 0.6f + pulse * 0.4f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.PhoneAndroid, contentDescription = null,
                tint = Oblik.mint, modifier = Modifier.fillMaxSize(0.45f),
            )
        }

        // Телевизоры раскладываются по радару под разными углами.
        val углы = listOf(-40.0, 205.0, 115.0, 300.0, 160.0, 20.0)
        // Six angles in degrees and six radius fractions, paired by index. take() limits the radar
        // to six tiles, while the list below still shows every endpoint.
        val радиусы = listOf(0.62f, 0.80f, 0.70f, 0.85f, 0.66f, 0.84f) // доли от радиуса
        endpoints.take(углы.size).forEachIndexed { i, tv ->
            val a = Math.toRadians(углы[i])
            val r = (diameter / 2f) * радиусы[i]
            // Angles are measured from the positive x axis. Because screen y grows downward,
            // negative angles go upward. For i = 0 with a 320dp diameter, r = 160 × 0.62 = 99.2dp,
            // x ≈ 0.766 × 99.2 ≈ 76.0 and y ≈ −0.643 × 99.2 ≈ −63.8, so the tile sits up and to
            // the right of the centre.
            val x = (cos(a) * r.value).toFloat()
            val y = (sin(a) * r.value).toFloat()
            val этоЛучший = i == 0 // первый подсвечен
            val идёт = (connection as? ConnectionState.Connecting)?.name == tv.name

            // The Box centres each tile, and offset then shifts it by (x, y) in dp. r.value is in
            // dp, so x.dp and y.dp stay in the same unit.
            Column(
                Modifier.offset(x.dp, y.dp)
                    .width(92.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onConnect(tv) }
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The first endpoint is larger (54 vs 46dp, icon 28 vs 24dp) and always mint.
                // Other tiles turn mint only while their name matches the Connecting name.
                Box(
                    Modifier.size(if (этоЛучший) 54.dp else 46.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (этоЛучший || идёт) Oblik.mint
                            else Color(0xFF2A4260),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Tv, contentDescription = null,
                        tint = if (этоЛучший || идёт) Oblik.noch else Color.White,
                        modifier = Modifier.size(if (этоЛучший) 28.dp else 24.dp),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The name is cut to one line with an ellipsis so it fits within the 92dp tile
                // width.
                Text(
                    tv.name, color = Color.White, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                )
            }
        }
    }
}
