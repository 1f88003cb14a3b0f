/*
 * Runs the TV side of the app: it starts a TvSession, draws the Compose screen picked by the
 * session's state flow, and places a full-screen SurfaceViewRenderer layer on top that is shown
 * only while the state is Mirror. A TvPeer bound to that renderer gets "offer", "candidate" and
 * "mirror" messages from a SignalServer, and a loop hands its stats to the session every 5
 * seconds. onStart and onStop make paired calls to ChastotaEkrana and the session, and onDestroy
 * stops both servers before the session. The top-level composables draw the idle screen, its QR
 * block and the notice banner.
 */
package com.melvivel.tv

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import com.melvivel.shared.DiagLog
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Экран телевизора: сессия с телефоном ([TvSession]) и её экраны, диагностика на :8099,
 * знакомство на :8100 и приём зеркала ([TvPeer]) в слое поверх экранов.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned at the start of onCreate. setContent, onStart, onStop and onDestroy all read it
     * afterwards.
     */
    internal lateinit var session: TvSession
    /**
     * Stays null until the callback passed to Sosedki.zakrytPotom runs. The safe call in onDestroy
     * then skips it.
     */
    private var diag: DiagServer? = null
    private var signal: SignalServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session is started right away and is only stopped in onDestroy.
        session = TvSession(this, lifecycleScope).also { it.start() }
        setContent {
            // Every new value of state or notice recomposes the Box below, which swaps the screen
            // or the banner.
            val state by session.state.collectAsState()
            val notice by session.notice.collectAsState()
            Box(Modifier.fillMaxSize()) {
                // Video and Audio use session.player, while Mirror takes its player from the state
                // object itself.
                when (val s = state) {
                    is TvScreenState.Idle -> IdleScreen(s)
                    is TvScreenState.Video -> VideoScreen(session.player)
                    is TvScreenState.Audio -> AudioScreen(session.player, s.title)
                    is TvScreenState.Photo -> PhotoScreen(s.url)
                    is TvScreenState.Mirror -> MirrorScreen(s.player, s.demo)
                }
                // The banner is drawn after the screen in the same Box, so it sits on top. An
                // empty notice hides it.
                if (notice.isNotEmpty()) NoticeBanner(notice)
            }
        }
        // Слой зеркала: виден только во время показа, иначе рендерер закрыл бы экраны.
        val renderer = SurfaceViewRenderer(this)
        // The layer starts GONE, so the Compose screens are visible until the first state value is
        // collected.
        val sloy = FrameLayout(this).apply { addView(renderer); visibility = View.GONE }
        // addContentView adds this layer after the setContent view, which stacks it above every
        // Compose screen.
        addContentView(sloy, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        lifecycleScope.launch {
            // This runs in lifecycleScope, so it keeps toggling visibility while the activity is
            // stopped and ends only on destroy.
            session.state.collect { sloy.visibility = if (it is TvScreenState.Mirror) View.VISIBLE else View.GONE }
        }
        DiagServer.zerkalo = renderer
        // Each log line from the peer goes to DiagLog.
        val p = TvPeer(this, renderer) { DiagLog.add(it) }
        // A failure is logged instead of thrown, so the activity still comes up. If sobratFabriku
        // throws, privyazatSloy is skipped, but p is still used by the signal handler below.
        runCatching { p.sobratFabriku(); p.privyazatSloy() }
            .onFailure { DiagLog.add("приём зеркала не поднялся: $it") }
        Sosedki.zakrytPotom(this) { diag = DiagServer(this).also { it.start() } }
        // Only "offer" gets the reply callback. Unknown types fall through the when and are
        // ignored. For "mirror", a body of exactly "1" turns mirroring on, and any other body
        // turns it off.
        signal = SignalServer(onTrouble = { DiagLog.add(it) }) { type, body, reply ->
            when (type) {
                "offer" -> p.onOffer(body, reply)
                "candidate" -> p.onCandidate(body)
                "mirror" -> p.setMirrored(body == "1")
            }
        }.also { it.start() }
        // Числа приёма — телефону, раз в 5 с (без связи statsNumbers молчит).
        lifecycleScope.launch {
            // The delay comes before the first report, so reports go out at 5 s, 10 s, 15 s and so
            // on. isActive turns false when lifecycleScope is cancelled on destroy.
            while (isActive) {
                delay(5000)
                p.statsNumbers(session::otchetTelefonu)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with ChastotaEkrana.otvyazat in onStop.
        ChastotaEkrana.privyazat(this)
        session.vernulis()
    }

    override fun onStop() {
        // Both calls run before super.onStop, in the reverse order of onStart.
        ChastotaEkrana.otvyazat()
        session.svernulis()
        super.onStop()
    }

    override fun onDestroy() {
        // The servers stop first, so no new messages reach the session during poproshchatsya and
        // stop.
        signal?.stop()
        diag?.stop()
        session.poproshchatsya()
        session.stop()
        super.onDestroy()
    }
}

/**
 * Стоячий экран: заставка MelviVel, имя устройства, плашка пробы и QR для телефона.
 */
@Composable
fun IdleScreen(idle: TvScreenState.Idle) {
    val context = LocalContext.current
    // Пока телефон ни разу не подключался — показываем QR. Проверяем раз в 3 с,
    // чтобы QR исчез без перезапуска экрана.
    val noPhone =  !PamyatProby.znaetTelefony(context)
    val showQr by produceState(noPhone) {
        while (true) {
            value = !PamyatProby.znaetTelefony(context)
            delay(3000)
        }
    }
    // The weights split the width. With the QR shown, the column gets 1.2/2.2 of it, about 55%,
    // and the QR gets the rest. Without the QR, the column takes the whole width.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0F2C5C), Color(0xFF0AA88F)))),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            // Основная часть экрана — по центру, QR справа (если показывается).
            modifier = Modifier.weight(1.2f).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("MelviVel", color = Color.White, fontSize = 56.sp)
            Spacer(Modifier.height(16.dp))
            Text(idle.deviceName, color = Color.White.copy(alpha = 0.8f), fontSize = 24.sp)
            Spacer(Modifier.height(32.dp))
            // Depends only on idle.clientConnected, not on the QR poll.
            val subtitle = if (idle.clientConnected) {
                "Телефон подключён"
            } else {
                "Откройте MelviVel на телефоне"
            }
            Text(subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 22.sp)
            // Надпись пробы берём из TvDostup; перечитываем раз в 5 с,
            // чтобы плашка не оставалась старой.
            val nadpis = TvDostup.nadpis
            // nadpis is a nullable function. A null function or a null result means no plaque is
            // drawn.
            val initialProba = nadpis?.invoke()
            val proba: String? by produceState(initialProba) {
                while (true) {
                    // TvDostup.nadpis is re-read on each pass, so a function set after the first
                    // frame is still picked up.
                    val nadpis = TvDostup.nadpis
                    value = nadpis?.invoke()
                    delay(5000)
                }
            }
            // The 40dp spacer is added only together with the plaque.
            proba?.let { p ->
                Spacer(Modifier.height(40.dp))
                // The first padding is a 24dp outer margin. The second padding sits inside the
                // dark background.
                Text(
                    text = p,
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .background(
                            Color.Black.copy(alpha = 0.25f),
                        )
                        .padding(horizontal = 28.dp, vertical = 12.dp),
                    color = Color(0xFFFFE08A),
                    fontSize = 26.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // QR справа, пока телефон не подключён.
        if (showQr && !idle.clientConnected) {
            // This needs both conditions: the phone memory poll says no phone is known, and no
            // client is connected now.
            QrTelefon(Modifier.weight(1f))
        }
    }
}

/**
 * QR-блок для стоячего экрана: ссылка на приложение для телефона и адрес текстом.
 */
@Composable
fun QrTelefon(modifier: Modifier) {
    // The caller's modifier carries the weight, and the end padding is added to it.
    Column(
        modifier = modifier.padding(end = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The padding comes after the background, so a 10dp white rounded frame surrounds the QR
        // inside the 210dp box.
        Image(
            painter = painterResource(R.drawable.qr_telefon),
            contentDescription = "QR: app.example/telefon",
            modifier = Modifier
                .size(210.dp)
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(10.dp),
        )
        Spacer(Modifier.height(18.dp))
        Text("Приложение для телефона", color = Color.White, fontSize = 26.sp)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.qr_kak),
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 18.sp)
        Text(stringResource(R.string.qr_adres),
            color = Color(0xFF9FF5E0), fontSize = 24.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            "🎁 3 дня бесплатно",
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.25f))
                .padding(horizontal = 20.dp, vertical = 8.dp),
            color = Color(0xFFFFE08A),
            fontSize = 22.sp,
        )
    }
}

/**
 * Короткий баннер сверху экрана.
 */
@Composable
fun NoticeBanner(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The background comes before the padding, so the dark plate covers the text and its
        // padding.
        Text(
            text = text,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.72f))
                .padding(horizontal = 28.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 28.sp,
        )
    }
}
