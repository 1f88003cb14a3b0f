package com.melvivel.phone

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.melvivel.phone.ui.ConnectScreen
import com.melvivel.phone.ui.HomeScreen
import com.melvivel.phone.ui.InstruktsiyaScreen
import com.melvivel.phone.ui.LibraryScreen
import com.melvivel.phone.ui.QualityScreen
import com.melvivel.phone.ui.RemoteScreen
import com.melvivel.shared.QuotaVerdict
import kotlinx.coroutines.launch

internal class MainActivityOnCreate12Content(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Everything is padded by the safe-drawing insets, so content stays clear of system bars
        // and cutouts.
        Box(Modifier.fillMaxSize().padding(WindowInsets.safeDrawing.asPaddingValues())) {
            val discovered by activity.discovery.endpoints.collectAsState()
            val conn by activity.client.connection.collectAsState()
            var showBlockDialog by remember { mutableStateOf(false) }
            // Dostup.blok() is read once when this state enters composition. The producer assigns
            // the same call once more and does not repeat, so later changes to the block are not
            // observed here.
            val blokSeichas by produceState(Dostup.blok()) { value = Dostup.blok() }
            // The dialog opens only when the block is on. Dismissing it sets only the local flag,
            // so it stays closed unless blokSeichas changes or this state is recreated.
            LaunchedEffect(blokSeichas) {
                if (blokSeichas) showBlockDialog = true
            }
            LaunchedEffect(Unit) {
                if (blokSeichas) showBlockDialog = true
            }
            if (showBlockDialog) {
                AlertDialog(
                    onDismissRequest = { showBlockDialog = false },
                    confirmButton = {
                        TextButton(onClick = { showBlockDialog = false }) { Text("Понятно") }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            showBlockDialog = false
                            Dostup.otkrytOplatu?.invoke(activity)
                        }) { Text("Оплатить") }
                    },
                    title = { Text("Доступ ограничен") },
                    text = { Text("Эта функция недоступна в текущей версии.") }
                )
            }
            var showQ by remember { mutableStateOf(false) }
            var openPairActions by remember { mutableStateOf(false) }
            var quality by remember { mutableStateOf(QualityStore.load(activity)) }
            var mirrorOn by remember { mutableStateOf(QualityStore.loadMirrored(activity)) }
            var rastyanutOn by remember { mutableStateOf(QualityStore.loadRastyanut(activity)) }
            var autoTune by remember { mutableStateOf(QualityStore.loadAutoTune(activity)) }
            var fpsTarget by remember { mutableStateOf(QualityStore.loadFps(activity)) }
            var captureMaxPx by remember { mutableStateOf(QualityStore.loadCaptureMax(activity)) }
            // При открытии настроек перечитываем сохранённые значения.
            LaunchedEffect(showQ) {
                if (showQ) {
                    // Settings can change from outside this screen, so every value is reloaded
                    // each time the settings screen opens.
                    quality = QualityStore.load(activity)
                    autoTune = QualityStore.loadAutoTune(activity)
                    fpsTarget = QualityStore.loadFps(activity)
                    captureMaxPx = QualityStore.loadCaptureMax(activity)
                    mirrorOn = QualityStore.loadMirrored(activity)
                    rastyanutOn = QualityStore.loadRastyanut(activity)
                }
            }
            LaunchedEffect(Unit) {
                // This runs once when the content first enters composition.
                rastyanutOn = QualityStore.loadRastyanut(activity)
                mirrorOn = QualityStore.loadMirrored(activity)
            }
            if (showQ) {
                val mirrorActive by MirrorService.active.collectAsState()
                // Автоматика «взведена», только если ни одна ручка не взята вручную.
                val autoArmed = autoTune && QualityStore.Knob.entries.none { QualityStore.isManual(activity, it) }
                val realLimit by activity.pairLimitFlow.collectAsState()
                val stena = activity.screenRefreshHz()
                val bitrateManual = QualityStore.isManual(activity, QualityStore.Knob.BITRATE)
                val fpsManual = QualityStore.isManual(activity, QualityStore.Knob.FPS)
                val captureManual = QualityStore.isManual(activity, QualityStore.Knob.CAPTURE)
                val syncManual = QualityStore.isManual(activity, QualityStore.Knob.LEAD)
                val autoSync by activity.autoSyncFlow.collectAsState()
                val overlayOn = OverlayPanel.allowed(activity)
                QualityScreen(
                    quality,
                    { upd ->
                        val prev = quality
                        quality = upd
                        QualityStore.save(activity, upd)
                        // The bitrate note uses integer division. For example, 8000 kbps prints 8
                        // and 2500 prints 2.
                        if (upd.bitrateKbps != prev.bitrateKbps) {
                            QualityStore.takeManual(activity, QualityStore.Knob.BITRATE)
                            note("настройки: битрейт ${upd.bitrateKbps / 1_000} Мбит (вручную)")
                        }
                        // Ползунок поставил рукой — автомат эту досрочку больше не трогает.
                        if (upd.renderLeadMs != prev.renderLeadMs)
                            QualityStore.takeManual(activity, QualityStore.Knob.LEAD)
                        // When not mirroring, only the saved value changes. It is read again from
                        // the store by whatever starts next.
                        if (MirrorService.active.value &&
                            upd.bitrateKbps != prev.bitrateKbps
                        ) MirrorService.setBitrateLive(activity, upd.bitrateKbps)
                        // The audio trim is sent to MirrorService on every change, without
                        // checking whether mirroring is active.
                        if (upd.audioTrimMs != prev.audioTrimMs) {
                            MirrorService.setAudioTrimLive(activity, upd.audioTrimMs)
                        }
                        // Связку на телик — ТОЛЬКО если задело присланное туда.
                        if (upd.renderLeadMs != prev.renderLeadMs ||
                            upd.audioTrimMs != prev.audioTrimMs ||
                            upd.autoSyncEnabled != prev.autoSyncEnabled
                        ) CastLink.pushTune(activity)
                    },
                    { showQ = false },
                    mirrorActive,
                    {
                        MirrorService.stop(activity)
                        showQ = false
                    },
                    bitrateManual,
                    fpsManual,
                    captureManual,
                    syncManual,
                    overlayOn,
                    {
                        activity.startActivity(OverlayPanel.permissionIntent(activity))
                    },
                    {
                        showQ = false
                        // The CONNECT request cannot set screen directly, because that state is
                        // dropped while settings are shown. The flag survives and is consumed by
                        // the effect below once the main screens are composed again.
                        openPairActions = true
                    },
                    mirrorOn,
                    { v ->
                        mirrorOn = v
                        // While mirroring, the change goes through MirrorService.flip. Only when
                        // idle is the flag written to the store here.
                        if (MirrorService.active.value) MirrorService.flip(activity)
                        else QualityStore.saveMirrored(activity, v)
                    },
                    rastyanutOn,
                    { v ->
                        rastyanutOn = v
                        // The stretch flag is saved first, then pushed, so the TV gets the new
                        // value without a restart.
                        QualityStore.saveRastyanut(activity, v)
                        // Сразу на ТВ — без перезапуска.
                        CastLink.pushTune(activity)
                        note("показ на ТВ: " +
                            if (v) "растянуть на весь экран" else "целиком"
                        )
                    },
                    autoSync,
                    autoArmed,
                    { v ->
                        autoTune = v
                        QualityStore.saveAutoTune(activity, v)
                        note("настройки: переключатель автоматики → " +
                            if (v) "ВКЛЮЧЁН" else "ВЫКЛЮЧЕН")
                        if (v) {
                            // Запоминаем свои значения и отдаём все ручки автомату.
                            QualityStore.rememberMine(activity)
                            QualityStore.returnAllToAuto(activity)
                        } else {
                            // Возвращаем свои значения, все ручки — вручную.
                            QualityStore.restoreMine(activity)
                            // After restoring, every knob is marked manual, so auto leaves all of
                            // them alone.
                            for (knob in QualityStore.Knob.entries) {
                                QualityStore.takeManual(activity, knob)
                            }
                            // Если зеркало идёт — применяем на ходу.
                            if (MirrorService.active.value) {
                                // Live values are read back from the store after restoreMine, not
                                // from local state, which still holds the pre-restore numbers.
                                MirrorService.setBitrateLive(activity, QualityStore.load(activity).bitrateKbps)
                                MirrorService.setFpsLive(activity, QualityStore.loadFps(activity))
                                MirrorService.setCaptureLive(activity, QualityStore.loadCaptureMax(activity))
                            }
                        }
                        // Перечитываем, чтоб экран не врал.
                        quality = QualityStore.load(activity)
                        fpsTarget = QualityStore.loadFps(activity)
                        captureMaxPx = QualityStore.loadCaptureMax(activity)
                    },
                    fpsTarget,
                    { v ->
                        val prev = fpsTarget
                        fpsTarget = v
                        QualityStore.saveFps(activity, v)
                        QualityStore.takeManual(activity, QualityStore.Knob.FPS)
                        // Крутнул ручку посреди показа — применяем на ходу.
                        if (MirrorService.active.value && v != prev) {
                            MirrorService.setFpsLive(activity, v)
                            note("настройки: кадры $v — применено на ходу")
                        }
                    },
                    captureMaxPx,
                    { v ->
                        val prev = captureMaxPx
                        captureMaxPx = v
                        QualityStore.saveCaptureMax(activity, v)
                        QualityStore.takeManual(activity, QualityStore.Knob.CAPTURE)
                        if (MirrorService.active.value && v != prev) {
                            MirrorService.setCaptureLive(activity, v)
                            note("настройки: съёмка $v точек — применено на ходу")
                        }
                    },
                    realLimit,
                    stena,
                )
                // This return leaves invoke() entirely, so while settings are open nothing below
                // is composed: no screens, banner or dialogs. State remembered below, including
                // screen, leaves the composition and starts again at HOME when settings close.
                // That is why openPairActions is remembered above this point.
                return
            }
            val library by activity.itemsFlow.collectAsState()
            var screen by remember { mutableStateOf(Screen.HOME) }
            // Запрос из настроек — открыть список телевизоров.
            LaunchedEffect(openPairActions) {
                // Clear the flag before switching, so a later recomposition does not send the user
                // back to CONNECT a second time.
                if (openPairActions) {
                    openPairActions = false
                    screen = Screen.CONNECT
                }
            }
            LaunchedEffect(Unit) {
                // This runs each time the main screens re-enter composition, including after
                // settings close. A permission granted from the settings screen's overlay button
                // is therefore picked up here.
                activity.overlayRazreshenFlow.value = OverlayPanel.allowed(activity)
            }
            val linkState = conn
            // Reconnecting counts as still linked, so a brief drop does not close LIBRARY.
            val backToTvName = when (linkState) {
                is ConnectionState.Connected -> linkState.name
                is ConnectionState.Reconnecting -> linkState.name
                else -> null
            }
            LaunchedEffect(backToTvName) {
                // LIBRARY needs a TV. When the link is neither connected nor reconnecting, fall
                // back to HOME.
                if (backToTvName == null && screen == Screen.LIBRARY) screen = Screen.HOME
            }
            // Back is intercepted only off HOME. On HOME the system handles it.
            BackHandler(screen != Screen.HOME) { screen = Screen.HOME }
            val nowPlaying by activity.castController.nowPlaying.collectAsState()
            val statusFlow by activity.statusFlow.collectAsState()
            val mirroring by MirrorService.active.collectAsState()
            val drmWarning by activity.showDrmWarning.collectAsState()
            LaunchedEffect(mirroring) {
                // Reread the stored mirror flag whenever mirroring starts or stops. Flips made
                // while active do not go through saveMirrored here, so the local copy may be
                // stale.
                mirrorOn = QualityStore.loadMirrored(activity)
            }

            Box(Modifier.fillMaxSize()) {
                // While something is cast, the remote replaces all screens. screen keeps its value
                // and shows again when nowPlaying becomes null.
                if (nowPlaying != null) {
                    // Каст идёт на телик — показываем ПУЛЬТ вместо приложения.
                    RemoteScreen(
                        nowPlaying!!,
                        statusFlow,
                        { activity.lifecycleScope.launch { activity.castController.togglePlay() } },
                        { ms -> activity.lifecycleScope.launch { activity.castController.seek(ms) } },
                        { lvl -> activity.lifecycleScope.launch { activity.castController.setVolume(lvl) } },
                        { activity.lifecycleScope.launch { activity.castController.nextTrack() } },
                        { activity.lifecycleScope.launch { activity.castController.prevTrack() } },
                        { activity.lifecycleScope.launch { activity.castController.toggleShuffle() } },
                        { activity.castController.toggleSlideshow() },
                        { activity.lifecycleScope.launch { activity.castController.cycleOutput() } }
                    )
                } else when (screen) {
                    Screen.HOME -> {
                        // The reconnect indicator is on when either the mirror stream or the TV
                        // link reports reconnecting.
                        val svyazRvyotsya = MirrorService.svyazRvyotsya.collectAsState().value ||
                            linkState is ConnectionState.Reconnecting
                        val mirrorFps = MirrorService.sentFps.collectAsState().value
                        val mirrorMbit = MirrorService.sentMbit.collectAsState().value
                        val rezhim = Rezhimy.vybran.collectAsState().value
                        val rezhimStroka = Rezhimy.stroka.collectAsState().value
                        val overlayReady = activity.overlayRazreshenFlow.collectAsState().value
                        val nadpis by produceState(Dostup.nadpis?.invoke()) { value = Dostup.nadpis?.invoke() }
                        val blokNaGlavnoy by produceState(Dostup.blok()) { value = Dostup.blok() }
                        // A null callback is passed when the kamery add-on is absent.
                        val onKamery: (() -> Unit)? =
                            if (Dopolnenie.kamery == null) null else { { screen = Screen.KAMERY } }
                        HomeScreen(
                            backToTvName,
                            discovered.isEmpty(),
                            DemoQuotaStore.isDemo(),
                            mirroring,
                            svyazRvyotsya,
                            { screen = Screen.CONNECT },
                            {
                                // Without a linked TV the button opens CONNECT. Below API 29 a
                                // linked tap does nothing. While mirroring, the same button stops
                                // it.
                                if (backToTvName == null) {
                                    screen = Screen.CONNECT
                                } else if (Build.VERSION.SDK_INT >= 29) {
                                    if (mirroring) {
                                        MirrorService.stop(activity)
                                    } else if (DemoQuotaStore.isDemo()) {
                                        // DEMO: сначала сверяемся с квотой, потом предупреждение.
                                        val (verdict, next) = DemoQuotaStore.quota().evaluate(DemoQuotaStore.load(activity))
                                        // The updated quota state is saved before branching,
                                        // whether the verdict is Blocked or Allowed.
                                        DemoQuotaStore.save(activity, next)
                                        when (verdict) {
                                            is QuotaVerdict.Blocked -> activity.showDemoBlocked.value = verdict.waitMs
                                            is QuotaVerdict.Allowed -> activity.showDrmWarning.value = true
                                        }
                                    } else {
                                        // Non-demo builds also pass through the warning dialog.
                                        // Mirroring starts only from its confirm button.
                                        activity.showDrmWarning.value = true
                                    }
                                }
                            },
                            {
                                Dostup.pustit(activity) {
                                    screen = if (backToTvName == null) Screen.CONNECT else Screen.LIBRARY
                                }
                            },
                            { showQ = true },
                            { screen = Screen.POMOSHCH },
                            mirrorFps,
                            mirrorMbit,
                            mirrorOn,
                            { v ->
                                mirrorOn = v
                                if (MirrorService.active.value) MirrorService.flip(activity)
                                else QualityStore.saveMirrored(activity, v)
                            },
                            rastyanutOn,
                            { v ->
                                rastyanutOn = v
                                QualityStore.saveRastyanut(activity, v)
                                CastLink.pushTune(activity)
                                note("показ на ТВ: " +
                                    if (v) "растянуть на весь экран" else "целиком"
                                )
                            },
                            rezhim,
                            { r -> Rezhimy.primenit(activity, r, "кнопка") },
                            rezhimStroka,
                            overlayReady,
                            { activity.startActivity(OverlayPanel.permissionIntent(activity)) },
                            nadpis,
                            { Dostup.otkrytOplatu?.invoke(activity) },
                            blokNaGlavnoy,
                            onKamery,
                        )
                    }
                    Screen.CONNECT -> ConnectScreen(
                        discovered,
                        conn,
                        { activity.client.connectTo(it) },
                        { host, done -> activity.lifecycleScope.launch { done(activity.client.connectByHost(host)) } },
                        { screen = Screen.HOME }
                    )
                    Screen.LIBRARY -> LibraryScreen(
                        backToTvName ?: "",
                        library,
                        { screen = Screen.HOME },
                        { showQ = true },
                        { activity.sendFileLauncher.launch(arrayOf("*/*")) },
                        { kind -> activity.lifecycleScope.launch { activity.castController.playLibraryTrack(kind) } },
                        { item, all -> activity.lifecycleScope.launch { activity.castController.playItem(item, all) } }
                    )
                    Screen.POMOSHCH -> InstruktsiyaScreen({ screen = Screen.HOME }, { activity.versiyaDlyaTv() })
                    // With no kamery add-on this branch draws nothing.
                    Screen.KAMERY -> Dopolnenie.kamery?.Ekran(
                        backToTvName,
                        { ssylka, nazvanie ->
                            activity.lifecycleScope.launch { activity.client.kameraPoslat(ssylka, nazvanie) }
                        },
                        { activity.lifecycleScope.launch { activity.client.kameraOstanovit() } },
                        { screen = Screen.HOME },
                    )
                }

                // Баннер переподключения
                if (linkState is ConnectionState.Reconnecting) {
                    // This is drawn after the screens in the same Box, so it sits on top of them
                    // at the bottom edge.
                    Snackbar(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                        Text("Переподключение к телевизору…")
                    }
                }

                // DEMO: лимит исчерпан.
                activity.showDemoBlocked.collectAsState().value?.let { wait ->
                    AlertDialog(
                        onDismissRequest = { activity.showDemoBlocked.value = null },
                        confirmButton = {
                            TextButton(onClick = { activity.showDemoBlocked.value = null }) { Text("Понятно") }
                        },
                        title = { Text("DEMO") },
                        text = {
                            androidx.compose.material3.Text(
                                "DEMO-лимит исчерпан; " +
                                    "осталось примерно ${wait / 60_000} мин. " +
                                    "Платные версии эту штуку не показывают."
                            )
                        }
                    )
                }
                if (drmWarning) {
                    AlertDialog(
                        onDismissRequest = { activity.showDrmWarning.value = false },
                        confirmButton = {
                            TextButton(onClick = {
                                activity.showDrmWarning.value = false
                                activity.startMirror()
                            }) { Text("Продолжить") }
                        },
                        dismissButton = {
                            TextButton(onClick = { activity.showDrmWarning.value = false }) { Text("Отмена") }
                        },
                        title = { Text("DEMO-ограничение") },
                        text = {
                            androidx.compose.material3.Text(
                                "DEMO-ограничение: рисуем только свои пиксели. " +
                                    "Защищённое проверкой железа (стриминг, " +
                                    "уведомления, некоторые игры) здесь чёрным " +
                                    "не спрыгнет — и не потому что запрещено " +
                                    "закон, а потому что через нас оно так ходить " +
                                    "не умеет. Хочешь полный спортзал без этого — это " +
                                    "там, по-честному."
                            )
                        }
                    )
                }
            }
        }
    }
}
