/*
 * A help screen built with Jetpack Compose: InstruktsiyaScreen draws a fixed header with a back
 * button, then a scrolling column of twelve numbered cards made by Shag. Each card is filled with
 * Abzats paragraphs and Primer pairs, each pairing a small mock picture with a caption. The
 * pictures come from composables such as MiniKrug, MiniKnopka, MiniRezhim, MiniNiz, MiniPlashka
 * and TelefonNaboku, which share colours and brushes read from Oblik. The only shared state the
 * screen touches is Oblik.kistOkna, which it sets while it is shown and clears when it leaves.
 * Leaving the screen and opening the TV version are handed back to the caller through the onBack
 * and onVersiyaDlyaTv callbacks.
 */
package com.melvivel.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Экран инструкции с картинками-примерами. */
@Composable
fun InstruktsiyaScreen(onBack: () -> Unit, onVersiyaDlyaTv: () -> Unit = {}) {
    // Runs once each time this screen enters composition; the Unit key keeps recomposition from
    // repeating it. onDispose clears the brush, so help's background leaves with help.
    DisposableEffect(Unit) {
        // Copies Oblik.kistOknaGlavnyy into the shared Oblik.kistOkna holder, so any code reading
        // that holder sees this brush for as long as help is on screen.
        Oblik.kistOkna.value = Oblik.kistOknaGlavnyy
        // Disposal writes null rather than the value held before entry, so any brush set earlier
        // by someone else is not restored here.
        onDispose { Oblik.kistOkna.value = null }
    }

    // The two background modifiers stack: Oblik.fon is painted first and Oblik.fonGlavnyy over it,
    // so the first only shows where the second is not opaque.
    Column(
        Modifier
            .fillMaxSize()
            .background(Oblik.fon)
            .background(Oblik.fonGlavnyy)
    ) {
        // The header row sits outside the scrolling column, so the back button and title stay in
        // place while the cards scroll beneath them.
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The screen does no navigation of its own; pressing the arrow just calls the caller's
            // onBack.
            IconButton(onClick = onBack) {
                // A null content description means accessibility services get no spoken label for
                // this arrow.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Oblik.navy)
            }
            Text(
                "Как пользоваться",
                color = Oblik.navy,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
            )
        }

        // In a Column, a fillMaxSize child gets the height left under the header. verticalScroll
        // comes before padding, so the 16dp and 8dp insets scroll together with the cards instead
        // of framing a fixed viewport. spacedBy(14.dp) puts the gap between cards.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // --- 1 -------------------------------------------------------------------
            Shag(1, "Что нужно") {
                // The three circles use ZnachokKrug's default 44dp size, with 10dp between them.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ZnachokKrug(Icons.Default.PhoneAndroid, Oblik.krugFaily)
                    ZnachokKrug(Icons.Default.Wifi, Oblik.gradient)
                    ZnachokKrug(Icons.Default.Tv, Oblik.krugPokaz)
                }
                // Each Abzats is a separate Text, so the gap between paragraphs comes from Shag's
                // 10dp spacedBy, not from blank lines.
                Abzats(
                    "MelviVel поставьте и на телефон, и на телевизор — это одно приложение, " +
                        "оно само понимает, где запущено."
                )
                Abzats(
                    "Телефон и телевизор — в одной сети Wi-Fi. Роутера нет — не беда: " +
                        "включите на телефоне точку доступа и подключите к ней телевизор."
                )
                Abzats(
                    "Как поставить на телевизор: магазин приложений на ТВ — найдите «MelviVel»; " +
                        "или браузер на ТВ — наберите tvapp.example/tv; или файл прямо с этого телефона " +
                        "— кнопка ниже (сохранить в Загрузки, на флешку, в облако или отправить " +
                        "себе в мессенджер)."
                )
                // onVersiyaDlyaTv defaults to an empty lambda, so a caller that omits it still
                // gets this button, but tapping it does nothing.
                OutlinedButton(onClick = onVersiyaDlyaTv) {
                    // The 18dp icon and the 8dp spacer sit in the button's content row before the
                    // label.
                    Icon(Icons.Default.Tv, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Версия для телевизора")
                }
            }

            // --- 2 -------------------------------------------------------------------
            Shag(2, "Подключите телевизор") {
                // Primer takes the picture as its first lambda and the caption as a trailing
                // lambda. The caption is a plain function returning a String, not a composable.
                Primer({
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // MiniKrug circles have a fixed 84dp size and are clipped, so their labels
                        // must stay short enough to fit.
                        MiniKrug("QR", Oblik.krugPokaz)
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForward, null,
                            Modifier.size(22.dp), tint = Oblik.mint,
                        )
                        // The emoji is ordinary label text, drawn in white at 14sp like the other
                        // circle labels.
                        MiniKrug("📷", Oblik.krugFaily)
                    }
                }) { "На телевизоре QR, на телефоне камера — готово." }

                // This paragraph sits between two Primer blocks, so it reads as the bridge from
                // the camera route to the code route.
                Abzats("Если камера не читает QR (например, на Android TV она не работает):")

                Primer({
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The "\n" splits the label into two centred lines at a 16sp line height,
                        // which keeps both lines inside the 84dp circle.
                        MiniKrug("QR\n6-цифр", Oblik.gradient)
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForward, null,
                            Modifier.size(22.dp), tint = Oblik.mint,
                        )
                        MiniKrug("ввод\nкода", Oblik.krugFaily)
                    }
                }) {
                    "На телевизоре появится QR и под ним 6 цифр. На телефоне вкладка «Ввести " +
                        "код» — набрал цифры — телевизор подключён. Камера не нужна."
                }
            }

            // --- 3 -------------------------------------------------------------------
            Shag(3, "Покажите экран телефона") {
                // This paragraph is followed by two Primer rows of two MiniKnopka each, four pills
                // in all.
                Abzats("На вкладке «Показ» четыре кнопки:")
                Primer({
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // MiniKnopka takes its fill first and its text colour second. Swapping
                        // them here would draw white text on the card colour of the next pill.
                        MiniKnopka("Показать экран", Oblik.navy, Color.White)
                        Spacer(Modifier.width(10.dp))
                        // Oblik.kartochka is also the card fill used by Shag, so this pill blends
                        // into its card and is set apart only by its navy text.
                        MiniKnopka("Веб-страница", Oblik.kartochka, Oblik.navy)
                    }
                }) {
                    "«Показать экран» — телевизор включается сам и повторяет картинку с телефона. " +
                        "На телефоне появится окошко с просьбой — нажмите «Разрешить» (это каждый раз, " +
                        "такое правило Android)."
                }
                Primer({
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The emoji prefixes are part of the label string and are measured
                        // together with the words inside the pill.
                        MiniKnopka("📸 Фото", Oblik.navy, Color.White)
                        Spacer(Modifier.width(10.dp))
                        MiniKnopka("▶️ Видео", Oblik.navy, Color.White)
                    }
                }) {
                    "«Фото» — выберите из галереи, на телевизоре откроется начисто, без рекламы " +
                        "и полос. «Видео» — выберите видео с кнопками и перемоткой."
                }
            }

            // --- 4 -------------------------------------------------------------------
            Shag(4, "Кино и фото из памяти телефона") {
                // Three items sit side by side: circle, 30dp Wifi icon, circle, with 6dp spacers.
                // Together with the two 84dp circles this comes to 84+6+30+6+84 = 210dp of width.
                Primer({
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MiniKrug("Из памяти\nтелефона", Oblik.krugFaily)
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Default.Wifi, null, Modifier.size(30.dp), tint = Oblik.mint)
                        Spacer(Modifier.width(6.dp))
                        MiniKrug("экран\nТВ", Oblik.krugPokaz)
                    }
                }) {
                    "Кнопка «Из памяти телефона» на вкладке «Кино» открывает ваши папки с телефона. " +
                        "Отметьте галочками в любом порядке — телевизор покажет их по очереди или " +
                        "сразу выбрать что смотреть. Фото покажутся большие, видео с паузой и громкостью."
                }
                // Unlike the row above, this picture has no arrow between its two circles, only a
                // 6dp gap.
                Primer({
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MiniKrug("Отправить\nна экран", Oblik.gradient)
                        Spacer(Modifier.width(6.dp))
                        MiniKrug("Фото\n12:30", Oblik.krugPokaz)
                    }
                }) {
                    "Сфоткали, видео сняли, пришло сообщение? Откройте фото в любой программе " +
                        "(галерея, мессенджер, почта) → «Поделиться» → выберите «MelviVel» → телевизор " +
                        "покажет. Файл появится строкой во вкладке «Память телефона»."
                }
                // Each caption piece ends in a space so the words stay apart once joined.
                Primer(
                    image = { MiniKrug("Видео\nи фото", Oblik.krugFaily) },
                    text = { "Фильм, видео или фото из памяти телефона лучше " +
                        "открыть здесь: файл уйдёт на телевизор оригиналом, " +
                        "без потери качества." },
                )
            }

            // --- 5 -------------------------------------------------------------------
            Shag(5, "Режимы: Кино, Игры, Слайды") {
                // The arguments are positional, so they must keep the order title, icon, color,
                // background, borderColor; each mode's colours come from its own family.
                Primer(
                    image = { MiniRezhim("Кино",
                            Icons.Default.Movie, Oblik.terrakotaTekst,
                            Oblik.terrakotaFon, Oblik.terrakotaRamka) },
                    text = { "Плавно и чётко, звук ждёт картинку — губы " +
                        "вровень." },
                )
                // This call has the same shape as the Кино entry above, using the fialka colour
                // family.
                Primer(
                    image = { MiniRezhim("Игры",
                            Icons.Default.SportsEsports, Oblik.fialkaTekst,
                            Oblik.fialkaFon, Oblik.fialkaRamka) },
                    text = { "Кадр сразу, без задержки." },
                )
                // This call has the same shape again, using the myod colour family.
                Primer(
                    image = { MiniRezhim("Слайды",
                            Icons.Default.Slideshow, Oblik.myodTekst,
                            Oblik.myodFon, Oblik.myodRamka) },
                    text = { "Самая чёткая картинка — фото, документы, " +
                        "презентации." },
                )

                // This note describes the real selector; the MiniRezhim pills above draw no
                // selected state.
                Abzats(
                    "Выбранный режим заливается сине-зелёным. Сменить можно прямо во время показа.",
                )
            }

            // --- 6 -------------------------------------------------------------------
            Shag(6, "Бегунки поверх кино") {
                // The block characters in these labels are text glyphs inside the circle, not
                // drawn bars, so their look depends on the font.
                Primer({
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each label has two lines; the first line holds an emoji plus five
                        // glyphs, which must fit across the 84dp circle at 14sp.
                        MiniKrug("🔊 ████░\nгромкость", Oblik.krugPokaz)
                        Spacer(Modifier.width(8.dp))
                        MiniKrug("💡 ███░░\nяркость", Oblik.krugFaily)
                    }
                }) {
                    "Потяните боком вверх — появятся бегунки громкости и яркости. Меняются сразу."
                }
            }

            // --- 7 -------------------------------------------------------------------
            Shag(7, "Внизу экрана") {
                // The items are spaced with spacedBy(16.dp) rather than Spacer calls, so adding a
                // third MiniNiz keeps the same gap.
                Primer({
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // MiniNiz takes the circle brush and the label colour separately. The two
                        // items use different label colours so the caption beneath can contrast
                        // them.
                        MiniNiz(Icons.Default.PhoneAndroid, "Мой телефон", Oblik.krugFaily, Oblik.mint)
                        MiniNiz(Icons.Default.Tv, "Телевизор", Oblik.krugPokaz, Oblik.navy)
                    }
                }) {
                    "Зелёная надпись — телевизор подключён, синяя — не подключён. Ещё внизу: сколько " +
                        "памяти осталось на телевизоре и повтор. Когда идёт показ — видно какой режим."
                }

                // A single MiniNiz can serve as the whole picture, because Primer just invokes
                // whatever composable it is given.
                Primer({ MiniNiz(Icons.Default.Home, "Главный экран", Oblik.krugPokaz, Oblik.tekstPokaz) }) {
                    "Главный экран: плашка телевизора, круги и режимы."
                }

                Primer({ MiniNiz(Icons.Default.PhotoLibrary, "Видео и фото", Oblik.krugFaily, Oblik.tekstFaily) }) {
                    "Файлы из памяти телефона — то же, что синий круг."
                }

                // Oblik.krugNastroyki is used only here, paired with a label colour from the
                // terrakota family.
                Primer({ MiniNiz(Icons.Default.Tune, "Настройки", Oblik.krugNastroyki, Oblik.terrakotaTekst) }) {
                    "Зеркальный переворот, растянуть на весь экран, тонкие настройки и подсказки."
                }
            }

            // --- 8 -------------------------------------------------------------------
            Shag(8, "Свернули или закрыли — связь рвётся") {
                // Sections 8 and 9 hold only paragraphs, with no Primer picture.
                Abzats(
                    "Android не даёт приложению быть открытым в фоне. Когда свернёте, заблокируете " +
                        "экран или закроете MelviVel — трансляция на телевизоре исчезнет, но телевизор " +
                        "НЕ выключится. Он продолжит крутить последний кадр (вечеринку, кино, слайды)."
                )
                Abzats(
                    "Что делать: открыли MelviVel → вкладки ещё раз → в начале файла / в кнопке — " +
                        "и поток встаёт с того же места. Или закройте показ у ведущего. Чтобы связь не " +
                        "рвалась при попытке заблокировать — экран можно оставить включённым."
                )
                Abzats(
                    "Свернули MelviVel на телевизоре или закрыли его на телефоне (смахнули из недавних) — связь прерывается. Чтобы продолжить, снова нажмите плашку и «Подключиться»."
                )
            }

            // --- 9 -------------------------------------------------------------------
            Shag(9, "Один телефон — один телевизор") {
                // The four paragraphs of section 9 are split across this call and the next two.
                Abzats(
                    "Когда экран запущен в MelviVel на телефоне, телевизор не показывает другие " +
                        "трансляции. Заканчивать показ — кнопкой «⏻ Всё» на телефоне, ОК на ТВ или " +
                        "жестом назад. MelviVel старается сам отпускать телевизор при сворачивании, " +
                        "поэтому обычно не возникает."
                )
                Abzats(
                    "Если другой телефон пытается показать, когда вы смотрите кино со своего, " +
                        "телевизор ему откажет с сообщением «нет слота», а на телефоне под кружком " +
                        "загорится красный знак запрета рядом с его именем."
                )
                Abzats(
                    "Пока телевизор показывает с одного телефона, другой к нему не подключится — увидит «Телевизор занят другим телефоном». Первый отключился — можно."
                )
            }

            // --- 10 -----------------------------------------------------------------
            Shag(10, "Телевизор не находится") {
                // active = false picks the inactive look of MiniPlashka: a flat fill, the Tv icon,
                // navy title text and Oblik.seryy subtitle text.
                Primer({ MiniPlashka("Гость", "не подключён", active = false) }) {
                    "• Оба устройства в одном Wi-Fi? Телевизор не должен быть в «гостевой».\n" +
                        "• Или включите на телефоне «Точку доступа» и подключите к ней телевизор.\n" +
                        "• Напишите код с телевизора — проще и надёжнее."
                }
                // The bullet glyph is part of each string; Abzats adds no list formatting.
                Abzats("• MelviVel открыт на телевизоре, а не свёрнут.")
                Abzats("• Телефон и телевизор в одной сети Wi-Fi (или телевизор — на точке доступа телефона).")
                Abzats("• Подождите несколько секунд: телефон ищет сам.")
                Abzats("• Не помогло — закройте MelviVel на телевизоре и откройте снова.")
            }

            // --- 11 -----------------------------------------------------------------
            Shag(11, "Что-то не так с картинкой") {
                // TelefonNaboku has a fixed 150 by 72dp size, so it does not stretch with the
                // card.
                Primer({
                    TelefonNaboku()
                }) {
                    "Если на телефоне белый экран в рамке — это уведомление Android о том, что " +
                        "MelviVel читает экран. Чтобы его скрыть: откройте шторку уведомлений " +
                        "телефона, найдите MelviVel, удерживайте 1 секунду и выключите уведомление."
                }
                // This Abzats and the next one follow the Primer in section 11 as plain
                // paragraphs.
                Abzats(
                    "Кроме того эти «игровые» приложения любят запрещать сами себе показывать " +
                        "свои экраны — в этом случае MelviVel покажет только кнопки управления."
                )
                Abzats(
                    "Чёрный экран в медиаплеере телевизора — подождите пару секунд (читается " +
                        "файл, который надо найти, сложить по кадрам и переслать — в зависимости " +
                        "от размера)."
                )
            }

            // --- 12 -----------------------------------------------------------------
            Shag(12, "Подписка") {
                // The last card holds a single paragraph.
                Abzats(
                    "Кино, слайды и показ экрана (вместе с режимами Игры и Кино) идут по " +
                        "подписке."
                )
            }

            // This spacer sits inside the scrolling column, so the last card can scroll 24dp clear
            // of the bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// === Кирпичики ==================================================================

@Composable
private fun Shag(number: Int, title: String, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the rounded corners cut the card fill. padding comes after
    // background so the 16dp inset is painted in the card colour.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Oblik.kartochka)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This header row is the first child of the column, so spacedBy places 10dp between it and
        // the first item of content.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 30dp circle holds numbers from 1 to 12 at 15sp bold, so two digits fit as well
            // as one.
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(Oblik.gradient),
                contentAlignment = Alignment.Center,
            ) {
                // The number is turned into text through string interpolation.
                Text(
                    "$number", color = Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
            // The 10dp spacer separates the badge from the title.
            Spacer(Modifier.width(10.dp))
            // The title is not given a weight, so a long title wraps within the width the row has
            // left.
            Text(
                title, color = Oblik.navy,
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
        }
        // content runs with this Column as its ColumnScope receiver, so each child a caller adds
        // stacks below the header with the same 10dp spacing.
        content()
    }
}

/** Обычный абзац текста. */
@Composable
fun Abzats(text: String) {
    // Primer's caption uses the same colour, 15sp size and 21sp line height, so a change here
    // should be mirrored there to keep the two kinds of text alike.
    Text(text, color = Oblik.navy, fontSize = 15.sp, lineHeight = 21.sp)
}

/** Картинка-пример и подпись под ней. */
@Composable
fun Primer(image: @Composable () -> Unit, text: () -> String) {
    // The 6dp gap separates the picture from its caption and is smaller than the 10dp gap Shag
    // puts between whole blocks.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The picture lambda runs inside this Column, so a lambda that emits several children
        // stacks them vertically.
        image()
        // text() is called during composition, so it runs again on every recomposition of Primer.
        // It must stay cheap and free of side effects.
        Text(text(), color = Oblik.navy, fontSize = 15.sp, lineHeight = 21.sp)
    }
}

/**
 * The icon is sized at 55% of the circle. The default 44dp gives about 24.2dp, and MiniNiz's 36dp
 * gives 19.8dp.
 */
@Composable
private fun ZnachokKrug(icon: ImageVector, brush: Brush, size: Dp = 44.dp) {
    // clip comes before background, so the brush fills only the circle and not its square bounds.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(brush),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier.size(size * 0.55f),
            tint = Color.White,
        )
    }
}

// === миниатюры-картинки экранов =================================================

/** Миниатюра плашки состояния телевизора. */
@Composable
fun MiniPlashka(title: String, subtitle: String, active: Boolean) {
    // Both branches must yield a Brush for background. The inactive branch builds a linear
    // gradient from two equal colours, which draws as a flat fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (active) Oblik.gradient
                else Brush.linearGradient(listOf(Oblik.ozhidanieRoza, Oblik.ozhidanieRoza))
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon, title and subtitle colours all switch on the same active flag, so the three
        // change together.
        Icon(
            if (active) Icons.Default.CheckCircle else Icons.Default.Tv,
            null,
            Modifier.size(22.dp),
            tint = if (active) Color.White else Oblik.navy,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text column take all the row width left after the 22dp icon and the
        // 10dp spacer.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (active) Color.White else Oblik.navy,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // When active, the subtitle is white at 85% alpha, slightly dimmer than the title.
            Text(
                subtitle,
                color = if (active) Color.White.copy(alpha = 0.85f) else Oblik.seryy,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The text itself carries the modifiers, so the pill is exactly as large as the label plus 18dp
 * and 9dp of padding on each side.
 */
@Composable
private fun MiniKnopka(title: String, background: Color, color: Color) {
    // RoundedCornerShape(50) is a percentage, so the corner radius is half the height and the ends
    // come out fully round.
    Text(
        title,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Круг с короткой надписью в одну-две строки. */
@Composable
fun MiniKrug(label: String, brush: Brush) {
    // The 84dp size is fixed and clip cuts anything drawn outside the circle, so a label that is
    // too long gets cut off rather than enlarging the circle.
    Box(
        modifier = Modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(brush),
        contentAlignment = Alignment.Center,
    ) {
        // A 16sp line height with 14sp text keeps two-line labels compact. Three or more lines
        // would approach the circle's edges.
        Text(
            label,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }
}

/**
 * The parameter order is title, icon, color, background, borderColor. The colour parameters are
 * all Color, so a mix-up would still compile.
 */
@Composable
private fun MiniRezhim(
    title: String,
    icon: ImageVector,
    color: Color,
    background: Color,
    borderColor: Color,
) {
    // The border uses the same 50% pill shape as the clip and is drawn after the background, so
    // the 1.5dp ring sits on the fill's edge.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .border(1.5.dp, borderColor, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint and the text colour share the single color argument.
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(6.dp))
        Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * MiniNiz lays out a small icon circle and a bold label in a row.
 */
@Composable
private fun MiniNiz(icon: ImageVector, label: String, brush: Brush, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Passing 36dp overrides ZnachokKrug's 44dp default, giving a smaller circle than the ones
        // in section 1.
        ZnachokKrug(icon, brush, 36.dp)
        Spacer(Modifier.width(8.dp))
        // The label is drawn with the caller's color, separate from the circle's brush.
        Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Мини-силуэт телефона, лежащего на боку, с кружком и подписью. */
@Composable
fun TelefonNaboku() {
    // contentAlignment CenterStart stacks both children at the left edge, centred vertically;
    // their horizontal placement comes only from their own start padding.
    Box(
        modifier = Modifier
            .width(150.dp)
            .height(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Oblik.noch)
            .border(3.dp, Oblik.navy, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The circle starts 6dp in and is 22dp wide, so it ends at 28dp. Its fill is the mint
        // colour at 35% alpha, ringed by a 2dp opaque border.
        Box(
            modifier = Modifier
                .padding(start = 6.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Oblik.mint.copy(alpha = .35f))
                .border(2.dp, Oblik.mint, CircleShape),
        )
        // A 34dp start padding comes to 6 + 22 + 6, which leaves a 6dp gap after the circle. If
        // the circle's size or padding changes, this number must change with it.
        Text(
            "держать 1 с",
            modifier = Modifier.padding(start = 34.dp),
            color = Oblik.mint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
