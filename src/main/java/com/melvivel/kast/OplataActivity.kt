/*
 * Shows a purchase screen built in code for three RuStore products and runs the payment through
 * the RuStore Pay SDK. onCreate builds the views with sobrat, which fills knopki and status, then
 * asks the catalog for prices and the SDK for availability; both replies only rewrite those views.
 * A tap on a plan calls kupit, a reported payment starts zhdatPokupku polling Oplata.proverit, and
 * gotovo sets oplacheno and closes the screen. onDestroy passes oplacheno to Oplata.oknoZakryto,
 * so the outcome is reported however the screen closes.
 */
package com.melvivel.kast

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme

// Экран покупки. Полностью рисуем сами. Тёмный градиентный синий фон, кнопки тарифов:
//   - цены подтягиваем из RuStore getProducts
//   - показываем только то, что реально продаётся
//   - после покупки проверяем её через Oplata.proverit (до 12 попыток раз в 10 с)
class OplataActivity : Activity() {

    /**
     * Created in sobrat; every write to status must come after setContentView(sobrat()), or the
     * lateinit access throws.
     */
    private lateinit var status: TextView
    /**
     * Maps a product id to the title TextView of its plan card; knopka fills it for each non-null
     * id, and podtyanutCeny reads it to relabel or hide cards.
     */
    private val knopki = mutableMapOf<String, TextView>()
    /**
     * Set only by gotovo after a confirmed check; stays false on cancel, failure or «Не сейчас».
     */
    private var oplacheno = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent goes to the SDK on first creation and on each onNewIntent; a recreated
        // activity with saved state skips it here.
        if (savedInstanceState == null) proceed(intent)
        // Must come before podtyanutCeny and the availability request, whose callbacks write to
        // status and knopki.
        setContentView(sobrat())
        podtyanutCeny()
        // availability — только предупреждение, НЕ гейт покупки
        RuStorePayClient.instance.purchaseInteractor.getPurchaseAvailability()
            .addOnSuccessListener { r ->
                if (r is PurchaseAvailabilityResult.Unavailable) {
                    runOnUiThread {
                        Log.w("Oplata", "оплата недоступна: ${r.cause}")
                        status.text = "Оплата сейчас недоступна. Проверьте интернет и попробуйте позже."
                    }
                }
            }
            .addOnFailureListener {
                // A failed availability query only changes the text; the plan buttons stay usable.
                runOnUiThread { status.text = "Нет связи с RuStore — проверьте интернет." }
                Log.w("Oplata", it.toString())
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); proceed(intent)
    }

    // Передаём интент в RuStore Pay SDK
    private fun proceed(i: Intent) {
        // Any throwable from the SDK is logged and swallowed, so the screen still opens.
        try { RuStorePayClient.instance.intentInteractor.proceedIntent(i, SdkTheme.DARK) }
        catch (e: Throwable) { Log.w("Oplata", "proceedIntent: $e") }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, so Oplata is told whether a purchase was confirmed before the
        // window closed.
        Oplata.oknoZakryto(oplacheno)
    }

    private fun kupit(id: String) {
        status.text = "Открываю оплату RuStore…"
        // Success here only means the SDK reported a payment; the screen counts it as paid only
        // after Oplata.proverit confirms it in zhdatPokupku.
        RuStorePayClient.instance.purchaseInteractor.purchase(
            ProductPurchaseParams(ProductId(id)),
            PreferredPurchaseType.ONE_STEP,
            SdkTheme.DARK, null
        ).addOnSuccessListener { r ->
            Log.i("Oplata", "покупка $id прошла, песочница=${r.sandbox}")
            runOnUiThread { status.text = "Проверяю покупку…" }
            zhdatPokupku(1)
        }.addOnFailureListener { e ->
            Log.w("Oplata", "покупка $id: ${e}")
            runOnUiThread {
                // A user cancel gets its own message; other errors show the exception message or,
                // if that is null, the exception class name.
                status.text = if (e is RuStorePaymentException.ProductPurchaseCancelled)
                    "Оплата отменена." else "Не получилось: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /**
     * popytka counts checks from 1; each false result before the 12th schedules another check 10 s
     * later, so there are at most 12 checks with 11 waits (about 110 s). If the activity is
     * finishing or the 12th check also fails, gotovo shows the restore hint.
     */
    private fun zhdatPokupku(popytka: Int) {
        Oplata.proverit { z ->
            if (!z && popytka < 12 && !isFinishing) {
                status.text = "Проверяю покупку… RuStore иногда видит её через минуту."
                status.postDelayed({ zhdatPokupku(popytka + 1) }, 10_000L)
            } else gotovo(z, "Покупка прошла, но RuStore пока её не видит. Нажмите " +
                "«Восстановить покупки» через пару минут.")
        }
    }

    /**
     * Runs one check with no retries; a miss points the user to the account used for the purchase.
     */
    private fun vosstanovit() {
        status.text = "Ищу ваши покупки в RuStore…"
        Oplata.proverit { z ->
            gotovo(z, "Покупок не нашлось. Войдите тем же аккаунтом VK ID, с которым покупали.")
        }
    }

    private fun gotovo(ok: Boolean, inache: String) {
        // oplacheno is set before finish() so onDestroy reports success; the 900 ms delay keeps
        // the thank-you text visible.
        if (ok) { oplacheno = true; status.text = "Готово! Спасибо — MelviVel ваш."
            status.postDelayed({ finish() }, 900) } else status.text = inache
    }

    // Цены берём из каталога, показываем ТОЛЬКО продающиеся продукты и
    // переименовываем кнопки по смыслу.
    private fun podtyanutCeny() = RuStorePayClient.instance.productInteractor
        .getProducts(listOf(ProductId("melvivel_month"), ProductId("melvivel_year"),
            ProductId("melvivel_forever")))
        .addOnSuccessListener { spisok -> runOnUiThread {
            // Example: if the catalog returns only melvivel_month and melvivel_year, the forever
            // card is hidden and the other two get catalog prices.
            val dostupno = spisok.map { it.productId.value }.toSet()
            if (dostupno.isNotEmpty())   // пустой каталог → кнопки не прячем, оставляем всё
                // knopki holds the title TextView, so its parent, the card built by knopka, is
                // hidden as a whole.
                knopki.forEach { (id, v) -> (v.parent as? View)?.visibility =
                    if (id in dostupno) View.VISIBLE else View.GONE }
            spisok.forEach { p ->
                val c = p.amountLabel.value
                // Products not in knopki change nothing, so the else branch only ever labels
                // melvivel_forever.
                knopki[p.productId.value]?.text = when (p.productId.value) {
                    "melvivel_month" -> "Месяц — $c"
                    "melvivel_year"  -> "Год — $c  · выгоднее"
                    else             -> "Навсегда — $c"
                }
            }
        } }.addOnFailureListener { Log.w("Oplata", "цены: $it") }

    // ---- вёрстка -----------------------------
    private fun dp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics
    ).toInt()

    /**
     * Text size is in sp; bold is optional.
     */
    private fun tekst(s: String, razmer: Float, cvet: Int, zhirno: Boolean = false) = TextView(this).apply {
        text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, razmer); setTextColor(cvet)
        if (zhirno) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Builds one clickable card with a bold title and a smaller subtitle. Only a non-null id
     * registers the title in knopki, so a card without an id is never relabeled or hidden by
     * podtyanutCeny. glavnaya picks the gradient background; other cards get a translucent fill
     * with a thin stroke.
     */
    private fun knopka(id: String?, nadpis: String, pod: String, glavnaya: Boolean,
                       klik: () -> Unit): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(18f), dp(14f), dp(18f), dp(14f))
        background = GradientDrawable().apply {
            cornerRadius = dp(18f).toFloat()
            if (glavnaya) {   // главная кнопка — градиент, заметнее остальных
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                colors = intArrayOf(Color.parseColor("#0F2C5C"), Color.parseColor("#0AA88F"))
            } else {
                setColor(Color.parseColor("#1AFFFFFF"))          // полупрозрачная карточка
                setStroke(dp(1f), Color.parseColor("#33FFFFFF"))
            }
        }
        isClickable = true; isFocusable = true
        // The whole card handles the tap, not just the title.
        setOnClickListener { klik() }
        val nadpisTv = tekst(nadpis, 19f, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        if (id != null) knopki[id] = nadpisTv
        addView(nadpisTv)
        addView(tekst(pod, 13f, Color.parseColor("#CCFFFFFF")).apply { gravity = Gravity.CENTER })
    }

    private fun sobrat(): View {
        val korn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24f), dp(40f), dp(24f), dp(28f))
        }
        fun dobavit(v: View, otstup: Float) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each row spans the full width, with
            // otstup dp above it.
            korn.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(otstup) })
        }

        dobavit(tekst("MelviVel", 30f, Color.WHITE, true), 0f)
        dobavit(tekst("Экран телефона — на телевизоре: кино, игры, фото.",
            15f, Color.parseColor("#B3FFFFFF")), 6f)
        // The text is chosen once, when the screen is built.
        dobavit(tekst(
            if (Oplata.probaIdyot())
                "Пробный период ещё идёт.\nЕсли понравилось — выберите, как удобнее:"
            else "Пробные 3 дня закончились.\nВыберите, как удобнее:",
            18f, Color.parseColor("#E6FFFFFF")), 10f)

        // These labels keep their built-in prices until podtyanutCeny replaces them; if the
        // catalog call fails, they stay as written.
        dobavit(knopka("melvivel_year", "Год — 1999 ₽  · выгоднее",
            "оплата раз в год", true) { kupit("melvivel_year") }, 26f)
        dobavit(knopka("melvivel_month", "Месяц — 999 ₽",
            "оплата раз в месяц", false) { kupit("melvivel_month") }, 12f)
        dobavit(knopka("melvivel_forever", "Навсегда — 2999 ₽",
            "одна оплата, без подписки", false) { kupit("melvivel_forever") }, 12f)

        // Starts empty; every flow writes its progress and errors to this one line.
        status = tekst("", 15f, Color.parseColor("#7CE0CB")).apply { gravity = Gravity.CENTER }
        dobavit(status, 18f)

        dobavit(tekst("Восстановить покупки", 16f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(10f), 0, dp(10f))
            setOnClickListener { vosstanovit() }
        }, 6f)

        dobavit(tekst("Без рекламы. Оплата — через RuStore Pay (карта, СБП, SberPay).\n" +
            "Телевизору ничего покупать не нужно.",
            12.5f, Color.parseColor("#99FFFFFF")).apply { gravity = Gravity.CENTER }, 14f)
        dobavit(tekst("Не сейчас", 15f, Color.parseColor("#B3FFFFFF")).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12f), 0, dp(4f))
            // Closes without buying, so oplacheno stays false for onDestroy.
            setOnClickListener { finish() }
        }, 4f)

        return ScrollView(this).apply {
            // Stretches korn to the screen height when its content is shorter.
            isFillViewport = true
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
                Color.parseColor("#0B2347"),
                Color.parseColor("#0A3550"),
                Color.parseColor("#0A6F6A")
            ))
            addView(korn)
        }
    }
}
