package com.melvivel.kast

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.melvivel.phone.Dostup
import com.melvivel.shared.ObmenDostupa
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

/**
 * Единые ворота оплаты MelviVel.
 *
 * Доступ есть, если куплена подписка (месяц или год) или «навсегда», идёт пробный период
 * (3 дня) или доступ даёт текущий телевизор.
 */


object Oplata {
    const val TAG = "Oplata"

    /** Коды товаров в RuStore. */
    const val MESYAC = "melvivel_month"
    const val GOD = "melvivel_year"
    const val NAVSEGDA = "melvivel_forever"

    private const val NAVECHNO = Long.MAX_VALUE

    private const val VERIM_MS = 30L * 60 * 1000 // сколько верим последнему ответу магазина — полчаса

    private lateinit var zapis: SharedPreferences
    private lateinit var proba: Proba
    private val ui = Handler(Looper.getMainLooper())

    @Volatile private var otkryto = false
    @Volatile private var kogda = 0L
    @Volatile private var otvetByl = false
    private var okno = false
    private var zhdyot: (() -> Unit)? = null

    /** Отпечаток телефона (хеш ANDROID_ID). */
    private var nomer = ""

    /** Телевизоры, которых уже спрашивали; при ошибке адрес убирается, чтобы спросить снова. */
    private val sprosheny = ConcurrentHashMap.newKeySet<String>()

    /** Адрес ТВ → id ТВ. */
    private val tvPoAdresu = ConcurrentHashMap<String, String>()

    /**
     * Сколько доступа осталось у телефона (проба или оплата) — это значение и отдаём телевизору.
     */
    private fun svoyDostupMs(): Long {
        val podpiska = oplachenoDo()
        val iz = if (podpiska == Long.MAX_VALUE) 1_000_000_000_000_000L
                 else (podpiska - System.currentTimeMillis()).coerceAtLeast(0)
        return max(proba.ostalos(), iz)
    }

    /** Подключить оплату к Dostup (функции нужны, потому что Dostup не видит Oplata). */
    fun ustanovit(ctx: Context) {
        zapis = ctx.getSharedPreferences("oplata", Context.MODE_PRIVATE)
        proba = Proba(object : Proba.Pamyat {
            override fun get(klyuch: String) = zapis.getLong(klyuch, 0L)
            override fun put(klyuch: String, znachenie: Long) =
                zapis.edit().putLong(klyuch, znachenie).apply()
        }, 259_200_000L) // 3 дня

        nomer = otpechatok(Settings.Secure.getString(ctx.contentResolver,
            Settings.Secure.ANDROID_ID) ?: "")

        Dostup.proverka = { activity, potom -> vorota(activity, potom) }
        Dostup.zablokirovan = {
            otvetByl && !oplacheno() && tvDo() <= System.currentTimeMillis() && !proba.idyot()
        }
        Dostup.proveritSeichas = { proba.nachat(); proverit {} }
        Dostup.privetstvie = { activity -> privetstvie(activity) }
        Dostup.nadpis = { nadpis() }
        Dostup.otkrytOplatu = { activity -> otkrytOkno(activity) }
        // Телефон нашёл ТВ в сети — спрашиваем его о доступе.
        Dostup.tvNaiden = { adres -> sprositTv(adres) }
    }

    /**
     * Телевизор нашёлся — один раз спрашиваем его о доступе в фоне.
     */
    private fun sprositTv(adres: String) {
        if (nomer.isEmpty()) return   // без отпечатка телефона спрашивать нечем
        if (!sprosheny.add(adres)) return
        Thread { obmen(adres) }.start()
    }

    private fun oplacheno(): Boolean = oplachenoDo() > System.currentTimeMillis()

    private fun otpechatok(s: String): String {
        if (s.isEmpty()) return ""
        return MessageDigest.getInstance("SHA-256")
            .digest("melvivel-proba:$s".toByteArray()).take(10)
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Разговор телефона с одним телевизором: телефон передаёт свой подписанный остаток доступа,
     * телевизор отвечает своим id, своим доступом и памятью о пробе.
     */
    private fun obmen(adres: String) {
        runCatching {
            val ostalos = svoyDostupMs()
            val con = (URL("http://$adres:8099/proba?id=$nomer&ostalos=$ostalos" +
                "&podpis=${ObmenDostupa.podpis(nomer, ostalos)}")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 1500; readTimeout = 1500
            }
            val otvet = if (con.responseCode == HttpURLConnection.HTTP_OK)
                con.inputStream.bufferedReader().use { it.readText() } else ""
            con.disconnect()
            if (otvet.isNotEmpty()) Schet.raz("svyaz_tv")

            // ТВ назвал себя — запоминаем, какой id у этого адреса.
            val tv = ObmenDostupa.tvIz(otvet)
            if (tv != null) tvPoAdresu[adres] = tv

            // Доступ, который даёт телевизор, записываем до срока (или навечно).
            val ostalosTv = ObmenDostupa.izOtveta(otvet, nomer)
            if (ostalosTv != null && ostalosTv > 0 && tv != null) {
                val do1 = if (ostalosTv >= 1_000_000_000_000_000L) Long.MAX_VALUE
                          else System.currentTimeMillis() + ostalosTv
                zapis.edit().putLong("tv_do_$tv", do1).apply()
                Log.i(TAG, "ТВ $adres ($tv) даёт доступ ещё ${ostalosTv/60000} мин (оплата на ТВ / проба ТВ)")
            }

            val dataTv = Proba.izOtveta(otvet)
            if (dataTv != null && proba.otTv(dataTv)) {
                Log.i(TAG, "ТВ $adres помнит телефон ${dataTv/60000} мин — проба с ${proba.nachalo()}")
            }
        }.onFailure { e ->
            sprosheny.remove(adres) // не вышло — спросим этот телевизор снова
            Log.w(TAG, "память пробы на ТВ $adres: $e")
        }
    }

    /** До какого момента доступ даёт текущий телевизор (0 — неизвестно). */
    private fun tvDo(): Long {
        val adres = Dostup.tekushchiyTv?.invoke() ?: return 0
        val tvId = tvPoAdresu[adres] ?: return 0
        return zapis.getLong("tv_do_$tvId", 0L)
    }

    /** Приветствие на телефоне: один раз рассказываем о 3 бесплатных днях. */
    private fun privetstvie(activity: Activity) {
        proba.nachat()
        if (oplacheno() || zapis.getBoolean("privet", false)) return
        if (proba.idyot()) {
            ui.postDelayed({
                if (activity.isFinishing || activity.isDestroyed) return@postDelayed
                if (!proba.idyot() || oplacheno() || zapis.getBoolean("privet", false)) return@postDelayed
                zapis.edit().putBoolean("privet", true).apply()
                AlertDialog.Builder(activity)
                    .setTitle("3 дня — бесплатно")
                    .setMessage(
                        "MelviVel открыт полностью на 3 дня: без оплаты и без карты.\n\n" +
                        "Потом выберете, как удобнее: месяц, год или навсегда."
                    )
                    .setPositiveButton("Понятно", null)
                    .show()
            }, 4000)
        }
    }

    /** Надпись о пробном периоде; null — если доступ оплачен или телевизор даёт его дольше пробы. */
    private fun nadpis(): String? {
        if (oplacheno() || tvDo() > System.currentTimeMillis() + proba.ostalos()) return null
        proba.nachat()
        if (proba.idyot()) {
            val dney = proba.dney()
            return "\uD83C\uDF81 Пробный период: ещё $dney ${dnya(dney)}  \u203A"
        }
        return "Пробный период закончился — выбрать оплату  \u203A"
    }

    private fun dnya(d: Int) = when {
        d == 1 -> "день"
        d in 2..4 -> "дня"
        else -> "дней"
    }

    private fun otkrytOkno(activity: Activity) { // экран оплаты открываем, только если он ещё не открыт
        if (okno) return
        okno = true
        Schet.raz("okno_oplaty")
        activity.startActivity(Intent(activity, OplataActivity::class.java))
    }

    /** Идёт ли сейчас пробный период. */
    fun probaIdyot(): Boolean = proba.idyot()

    private fun vorota(activity: Activity, potom: () -> Unit) {
        Schet.raz("pokaz")

        // Свежий ответ ещё действует — открываем сразу, без новых вопросов.
        if (otkryto && System.currentTimeMillis() - kogda < VERIM_MS) {
            potom(); return
        }

        proba.nachat()
        if (proba.idyot()) { potom(); return } // 3 бесплатных дня — открыто
        if (tvDo() > System.currentTimeMillis()) { potom(); return } // доступ даёт телевизор

        // Текущий телевизор: спросим его о доступе ещё раз.
        val tvAdres = Dostup.tekushchiyTv?.invoke()

        Thread {
            if (tvAdres != null && nomer.isNotEmpty()) obmen(tvAdres)
            ui.post {
                // Телевизор дал доступ — идём дальше, иначе спрашиваем RuStore.
                if (tvDo() > System.currentTimeMillis()) { potom(); return@post }
                proverit { zaplacheno ->
                    if (zaplacheno) {
                        potom()
                    } else {
                        zhdyot = potom
                        otkrytOkno(activity)
                    }
                }
            }
        }.start()
    }

    /** Миллисекунды, до которых оплата оплачена (Long.MAX_VALUE — навсегда). */
    private fun oplachenoDo(): Long = zapis.getLong("do", 0L)

    /**
     * Спросить у RuStore, всё ли в порядке. Ответ приходит в главном потоке.
     *
     * Список покупок заодно говорит о возврате: «навсегда» или подписку могут отнять,
     * и тогда запись на телефоне снимается.
     */
    fun proverit(otvet: (Boolean) -> Unit) {
        RuStorePayClient.instance.getPurchaseInteractor().getPurchases()
            .addOnSuccessListener { spisok ->
                val dostup = uchest(spisok)
                Log.i(TAG, "покупок ${spisok.size}, доступ: $dostup — " +
                    spisok.joinToString { "${it::class.java.simpleName}:${it.status}${if (it.sandbox) "/песочница" else ""}" })
                if (dostup) itog(true, otvet) else poZapisi(otvet)
            }
            // Магазин не ответил — решаем по записи на телефоне.
            .addOnFailureListener { e ->
                Log.w(TAG, "RuStore не ответил: $e")
                poZapisi(otvet)
            }
    }

    /** Решение по записи об оплате, сохранённой на телефоне. */
    private fun poZapisi(otvet: (Boolean) -> Unit) {
        val zapis = oplachenoDo() > System.currentTimeMillis()
        Log.i(TAG, "по записи на телефоне: оплачено до ${oplachenoDo()}, доступ: $zapis")
        itog(zapis, otvet)
    }

    private fun itog(ok: Boolean, otvet: (Boolean) -> Unit) {
        otkryto = ok
        kogda = System.currentTimeMillis()
        otvetByl = true
        ui.post { otvet(ok) }
    }

    private fun uchest(pokupki: List<Purchase>): Boolean {
        // Покупки из песочницы не считаем.
        val boevyeSlova = pokupki.filter { !it.sandbox }
        if (boevyeSlova.size != pokupki.size)
            Log.i(TAG, "из них в песочнице: ${pokupki.size - boevyeSlova.size} — не считаю")

        val navsegdaOtozvana = boevyeSlova.any {
            it is ProductPurchase && it.productId.value == NAVSEGDA && it.status in setOf(
                ProductPurchaseStatus.REFUNDED, ProductPurchaseStatus.REFUNDING, ProductPurchaseStatus.REVERSED)
        }
        val PODPISKI = setOf(MESYAC, GOD)
        val podpiskaPrervana = boevyeSlova.any {
            it is SubscriptionPurchase && it.productId.value in PODPISKI && it.status == SubscriptionPurchaseStatus.TERMINATED
        }
        // Возврат «навсегда» снимает только запись «навсегда»; прерванная подписка — только срочную запись.
        if (navsegdaOtozvana && oplachenoDo() == Long.MAX_VALUE) {
            Log.i(TAG, "RuStore: «навсегда» возвращено — снимаю запись")
            zapis.edit().putLong("do", 0).apply()
        } else if (podpiskaPrervana && (System.currentTimeMillis() + 1) <= oplachenoDo() && oplachenoDo() < Long.MAX_VALUE) {
            Log.i(TAG, "RuStore: подписка прервана — снимаю запись")
            zapis.edit().putLong("do", 0).apply()
        }

        val seichas = System.currentTimeMillis()
        var naideno = false
        for (p in boevyeSlova) {
            val do_ = when (p) {
                is SubscriptionPurchase ->
                    if (p.productId.value in PODPISKI && p.status == SubscriptionPurchaseStatus.ACTIVE && p.expirationDate.time > seichas)
                        p.expirationDate.time else null
                is ProductPurchase ->
                    if (p.productId.value == NAVSEGDA && p.status == ProductPurchaseStatus.CONFIRMED)
                        Long.MAX_VALUE else null
                else -> null
            }
            if (do_ != null) {
                naideno = true
                if (do_ > oplachenoDo()) zapis.edit().putLong("do", do_).apply()
            }
        }
        return naideno
    }

    /** Экран оплаты закрыли. Если оплатили — продолжаем, куда шли. */
    fun oknoZakryto(oplacheno: Boolean) {
        okno = false
        val otlozhen = zhdyot
        zhdyot = null
        if (oplacheno) Schet.raz("oplata")
        if (oplacheno) otlozhen?.let { ui.post(it) }
    }
}
