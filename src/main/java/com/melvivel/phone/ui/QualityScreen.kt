/*
 * Draws the settings screen for streaming quality and picture options as a scrollable Compose
 * column. Every setting comes in as a parameter and every change goes back out through a callback,
 * so the screen shows a new value only after the caller passes it back in. The only local state is
 * two expand flags: one for the manual-controls card and one for the troubleshooting hints. While
 * mirroring, the manual card reads the live frame and bitrate figures from MirrorService and
 * compares them with the requested frame rate. The frame-rate and capture sliders move over index
 * positions in lists from AutoTune, while the bitrate, audio and lead sliders each build a fresh
 * QualitySettings.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvivel.phone.MirrorService
import com.melvivel.shared.AutoSyncReport
import com.melvivel.shared.AutoTune
import com.melvivel.shared.QualityHint
import com.melvivel.shared.QualitySettings

/**
 * Цвета ползунка: обычные, когда значение выбрано вручную, и серые
 * (цвет outline), когда нет.
 */
@Composable
private fun knobColors(manual: Boolean): SliderColors = if (manual) SliderDefaults.colors()
else SliderDefaults.colors(
    thumbColor = MaterialTheme.colorScheme.outline,
    activeTrackColor = MaterialTheme.colorScheme.outline
)

/**
 * Stateless screen whose values all arrive as parameters. Toggling a switch or dragging a slider
 * only calls the matching callback, and nothing changes on screen until the caller recomposes with
 * new values. The manual flags only pick slider colors through knobColors, and the audio-trim
 * slider ignores them.
 */
@Composable
fun QualityScreen(
    settings: QualitySettings,
    onChange: (QualitySettings) -> Unit,
    onBack: () -> Unit,
    // Идёт ли сейчас показ — от этого зависит текст про применение настроек
    // и показ реальной частоты кадров.
    mirroring: Boolean = false,
    onClose: () -> Unit = {},
    // Какие значения выбраны вручную — их ползунки рисуются обычным цветом.
    manualBitrate: Boolean = false,
    manualFps: Boolean = false,
    manualCapture: Boolean = false,
    manualLead: Boolean = false,
    // Есть ли разрешение на вывод поверх других приложений; без него
    // показывается кнопка запроса.
    overlayAllowed: Boolean = false,
    onAllowOverlay: () -> Unit = {},
    onReset: () -> Unit = {},
    // Рисовать картинку зеркально.
    mirrored: Boolean = false,
    onMirroredChange: (Boolean) -> Unit = {},
    // Растягивать картинку на весь экран телевизора.
    rastyanut: Boolean = false,
    onRastyanutChange: (Boolean) -> Unit = {},
    // Результат последней авто-синхронизации звука — для строчки отчёта.
    autoSync: AutoSyncReport? = null,
    autoTune: Boolean = false,
    onAutoTuneChange: (Boolean) -> Unit = {},
    fps: Int = 30,
    onFpsChange: (Int) -> Unit = {},
    captureMax: Int = 1920,
    onCaptureChange: (Int) -> Unit = {},
    // Предел связки по съёмке; 0 — не известен.
    pairLimit: Int = 0,
    // Частота экрана телефона — от неё зависит выбор частоты кадров.
    screenHz: Int = 60
) {
    // Ручные ползунки спрятаны за строчкой «Дополнительно».
    var advanced by remember { mutableStateOf(false) }
    // Подсказки «что-то не так с картинкой» свёрнуты, пока их не откроют.
    var hints by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the 20.dp inset sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The string is the icon's content description, read by accessibility services.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text("Качество трансляции", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Разные телевизоры тянут по-разному. Если картинка дёргается или мылит — поменяйте качество, это безопасно.",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(20.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.padding(16.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Отразить зеркально", fontWeight = FontWeight.Bold)
                    Text(
                        "Если фильм показывают наоборот и буквы читаются задом " +
                            "наперёд. Переворачивается сразу, прерывать просмотр " +
                            "не нужно.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The switch does not flip by itself; it shows whatever mirrored the caller passes
                // next.
                Switch(checked = mirrored, onCheckedChange = onMirroredChange)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.padding(16.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Растянуть на весь экран", fontWeight = FontWeight.Bold)
                    // The explanation describes the current mode, so it swaps when rastyanut
                    // changes.
                    Text(
                        if (rastyanut)
                            "Картинка заполняет телевизор целиком — крупнее, но края экрана телефона могут не поместиться."
                        else
                            "Сейчас картинка показывается целиком, с чёрными полями по краям. Включите, чтобы она заполнила весь телевизор.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Switch(checked = rastyanut, onCheckedChange = onRastyanutChange)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "Бегунки поверх кино — для тех, кто хочет глубоких настроек",
                    fontWeight = FontWeight.Bold
                )
                // Without the overlay permission, the gesture instructions are replaced by a
                // request, and the button below calls onAllowOverlay.
                Text(
                    if (overlayAllowed)
                        "Во время показа подержите палец секунду у левого края экрана посередине (там, где камера, если телефон лежит набок) — появятся бегунки, их видно и на телевизоре. Крутите осторожно, по одному и понемногу: лишнее может дать рывки и «разбитую» картинку. Вернуть всё как было — нажмите режим (Кино, Игры или Слайды)."
                    else
                        "Чтобы менять качество, не прерывая показ, приложению нужно разрешение показывать полоску поверх других приложений.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Без разрешения — кнопка, чтобы его запросить
                if (!overlayAllowed) {
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = onAllowOverlay) { Text("Разрешить") }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // The state comes from plain remember, so the card starts collapsed again whenever this
        // screen leaves composition and comes back.
        TextButton(onClick = { advanced = !advanced }) {
            Text(
                if (advanced) "Свернуть дополнительно"
                else "Дополнительно — настроить самому",
            )
        }

        // Everything in this block is composed only while expanded, so the MirrorService flows
        // below are collected only then.
        if (advanced) {

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Автоматика подбирает сама", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Switch(checked = autoTune, onCheckedChange = onAutoTuneChange)
                }
                // Частоты, которые можно выбрать на этом экране
                val fpsSlots = AutoTune.fpsChoicesFor(screenHz)
                // indexOf returns -1 when fps is not one of the offered slots, for example after
                // the screen rate changed. The coercion then puts the thumb on the first slot
                // while the label still shows the real fps.
                val curIdx = fpsSlots.indexOf(fps).coerceAtLeast(0)
                // Сколько кадров в секунду реально уходит во время показа
                val sentFps by MirrorService.sentFps.collectAsState()
                // The live figure appears only while mirroring and once something has been
                // measured. For example, a request of 60 with sentFps at 47.6 reads "просим 60,
                // выходит 48", because %.0f rounds.
                val fpsLine = if (mirroring && sentFps > 0.0)
                    "Частота кадров: просим $fps, выходит %.0f".format(sentFps)
                else "Частота кадров: $fps в секунду"
                Text(fpsLine)
                // Сколько мегабит в секунду реально уходит во время показа
                val sentMbit by MirrorService.sentMbit.collectAsState()
                // All three conditions must hold. With fps 60 the limit is 48, so sentFps 40 at
                // 2.0 Mbit shows the note, while sentFps 40 at 0.5 Mbit does not.
                if (mirroring && sentFps > 0.0 && sentMbit >= 1.0 &&
                    sentFps < fps * 0.8
                ) {
                    Text(
                        "Ваш телефон не вытягивает столько — картинке это не мешает, но просить больше смысла нет.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The slider moves over slot indices, not frame rates. steps = size - 2 gives
                // exactly one stop per slot: four slots give range 0..3 with two inner steps. The
                // chosen index is clamped and mapped back to its rate before onFpsChange.
                Slider(
                    value = curIdx.toFloat(),
                    onValueChange = { onFpsChange(fpsSlots[it.toInt().coerceIn(0, fpsSlots.lastIndex)]) },
                    valueRange = 0f..fpsSlots.lastIndex.toFloat(), steps = (fpsSlots.size - 2).coerceAtLeast(0),
                    colors = knobColors(manualFps)
                )
                Text(
                    "24 — как в кино и самый экономный режим, 30 — обычное видео, 60 и выше — плавное листание. " +
                        "Ползунок доходит до ${screenHz} — столько кадров рисует экран " +
                        "вашего телефона, лишние ушли бы копиями и только " +
                        "заняли бы канал.",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(16.dp))

                // Ползунок идёт по шагам AutoTune.STEPS: выбран последний шаг,
                // не превышающий captureMax
                val steps = AutoTune.STEPS
                // indexOfLast picks the largest step not above captureMax, so a value between two
                // steps puts the thumb on the lower one. A value below every step yields -1, which
                // is coerced to the first step.
                val curStep = steps.indexOfLast { it <= captureMax }.coerceAtLeast(0)
                // The label shows captureMax itself, which can differ from the step under the
                // thumb when captureMax is not one of the steps.
                Text("Съёмка экрана: $captureMax точек по длинной стороне")
                Slider(
                    value = curStep.toFloat(),
                    onValueChange = { onCaptureChange(steps[it.toInt().coerceIn(0, steps.lastIndex)]) },
                    valueRange = 0f..steps.lastIndex.toFloat(), steps = (steps.size - 2).coerceAtLeast(0),
                    colors = knobColors(manualCapture)
                )
                // Съёмка выше предела связки?
                val overPair = pairLimit > 0 && captureMax > pairLimit
                // A pairLimit of 0 means the limit is unknown, so the warning never shows. With
                // pairLimit 1920 and captureMax 2560, the text switches to the error color.
                Text(
                    if (overPair)
                        "Это выше предела вашей связки — чётче картинка уже не станет, а телефон или телевизор может не потянуть."
                    else
                        "Больше точек — чётче текст и мелкие детали. Слишком много — телефон не успевает снимать, и кадры проседают.",
                    color = if (overPair) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(16.dp))

                // Integer division truncates, so 7500 kbps shows as 7.
                Text("Качество картинки: ${settings.bitrateKbps / 1000} Мбит/с")
                // With range 4000..100000 and 23 inner steps there are 25 stops, 4000 kbps apart
                // (4000, 8000 … 100000). The positional arguments follow the constructor order
                // used in all three settings sliders (bitrate, lead, trim, auto-sync). Each slider
                // copies the other fields from the current settings.
                Slider(
                    value = settings.bitrateKbps.toFloat(),
                    onValueChange = {
                        onChange(
                            QualitySettings(
                                it.toInt(), settings.renderLeadMs,
                                settings.audioTrimMs, settings.autoSyncEnabled
                            )
                        )
                    },
                    valueRange = 4000f..100000f, steps = 23, colors = knobColors(manualBitrate)
                )
                Text(
                    "Больше — чётче на движении, но слабый телевизор может не успевать",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(16.dp))

                // A positive trim gets an explicit plus sign, and a negative one already carries
                // its minus. Zero is shown as the automatic choice rather than as 0 ms.
                Text(
                    "Подстройка звука: ${
                        when {
                            settings.audioTrimMs > 0 -> "+${settings.audioTrimMs} мс"
                            settings.audioTrimMs < 0 -> "${settings.audioTrimMs} мс"
                            else -> "как решил автомат"
                        }
                    }"
                )
                // Range -80..280 with 17 inner steps gives 19 stops, 20 ms apart, so 0 is one of
                // them. This slider passes no colors and so always uses the default colors.
                Slider(
                    value = settings.audioTrimMs.toFloat(),
                    onValueChange = {
                        onChange(
                            QualitySettings(
                                settings.bitrateKbps, settings.renderLeadMs,
                                it.toInt(), settings.autoSyncEnabled
                            )
                        )
                    },
                    valueRange = -80f..280f, steps = 17
                )
                Text(
                    "Если звук чуть опережает губы или отстаёт от них — подвиньте: вправо звук позже, влево раньше. Ноль значит «как решил автомат».",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(16.dp))

                Text(
                    "Задержка картинки: ${
                        if (settings.renderLeadMs == 0) "нет" else "${settings.renderLeadMs} мс"
                    }"
                )
                // Range 0..300 with 11 inner steps gives 13 stops, 25 ms apart, and 0 is shown as
                // no delay.
                Slider(
                    value = settings.renderLeadMs.toFloat(),
                    onValueChange = {
                        onChange(
                            QualitySettings(
                                settings.bitrateKbps, it.toInt(),
                                settings.audioTrimMs, settings.autoSyncEnabled
                            )
                        )
                    },
                    valueRange = 0f..300f, steps = 11, colors = knobColors(manualLead)
                )
                Text(
                    "Если звук отстаёт от картинки, а подстройки звука уже не хватает — придержите картинку. Чёткость от этого не меняется, телевизор просто показывает чуть позже.",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(16.dp))

                // With no report yet, nothing is shown. A failed report asks for manual tuning
                // instead of showing a delay.
                autoSync?.let {
                    Text(
                        if (it.ok) "Звук сведён автоматически: ${it.autoDelayMs} мс"
                        else "Автоматика не сработала — подстройте вручную",
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        }
        Spacer(Modifier.height(16.dp))

        // Like advanced, this flag comes from plain remember and resets to collapsed when the
        // screen is recreated.
        TextButton(onClick = { hints = !hints }) {
            Text(if (hints) "Скрыть подсказки" else "Что-то не так с картинкой?")
        }
        if (hints) {
        // The card is composed only when the hints are expanded.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Рекомендации берём из единого источника QualityHint.
                for (rekomendatsiya in QualityHint.all()) {
                    // The element's first value is the heading, styled the same as the fixed
                    // tip's title below.
                    Text(
                        text = rekomendatsiya.first,
                        color = Oblik.navy,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The second value is the explanation, with a 19.sp line height set on 14.sp
                    // text.
                    Text(
                        text = rekomendatsiya.second,
                        color = Oblik.seryy,
                        fontSize = 14.sp,
                        lineHeight = 19.sp
                    )
                    // Also follows the last hint, so the fixed tip gets the same gap as the hints.
                    Spacer(Modifier.height(4.dp))
                }
                // This fixed tip always follows every hint from QualityHint and uses the same
                // heading and body styles.
                Text(
                    text = "Чёрный экран вместо фильма",
                    color = Oblik.navy,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Некоторые сервисы запрещают показывать свой экран. Откройте фильм прямо на телевизоре — или через «Видео и фото», если файл у вас в памяти.",
                    color = Oblik.seryy,
                    fontSize = 14.sp,
                    lineHeight = 19.sp
                )
            }
        }
        }

        // The reset goes wholly through onReset; this screen changes none of its own values or
        // manual flags here.
        TextButton(onClick = onReset) {
            Text("Снять настройки и вернуться к стандартным")
        }
        Spacer(Modifier.height(12.dp))
        // The wording depends only on mirroring, matching the callbacks above, which are sent the
        // same way in both cases.
        Text(
            if (mirroring) "Настройки применяются сразу, прерывать показ не нужно."
            else "Настройки применятся, как только начнётся показ.",
            style = MaterialTheme.typography.bodySmall
        )
        // The stop button is offered only while mirroring and calls onClose; going back uses
        // onBack instead.
        if (mirroring) TextButton(onClick = onClose) { Text("Остановить показ") }
    }
}
