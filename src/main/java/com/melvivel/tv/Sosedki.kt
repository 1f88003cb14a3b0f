package com.melvivel.tv

import android.app.Activity
import android.app.ActivityManager
import com.melvivel.shared.DiagLog
import java.net.ServerSocket

/**
 * Соседние экземпляры приложения из набора: пакеты того же семейства (.pN)
 * и пакеты, подходящие под NABOR.
 */
object Sosedki {

    private val NABOR = Regex("^com\\.wificast2\\.(phone|tv|odin)\\.p\\d+$")

    /** Запущен ли этот экземпляр из набора (имя пакета оканчивается на .pN). */
    fun ryadom(a: Activity) =
        a.packageName.substringAfterLast(".p", "").toIntOrNull() != null

    /**
     * Глушит соседние экземпляры в фоне и зовёт [posle] на UI-потоке, когда порт 8099
     * освободится. Если этот экземпляр не из набора, [posle] зовётся сразу.
     */
    fun zakrytPotom(a: Activity, posle: () -> Unit) {
        if (!ryadom(a)) return posle()
        val nash = a.packageName
        val semejstvo = nash.substringBeforeLast(".p")
        val am = a.getSystemService(ActivityManager::class.java)
        val soseda = a.packageManager.getInstalledPackages(0)
            .map { it.packageName }
            .filter { it != nash && (it.startsWith("$semejstvo.p") || NABOR.matches(it)) }

        Thread({
            // До 20 попыток раз в секунду: глушим соседок и проверяем, свободен ли порт 8099.
            var stal = 0
            for (u in 1..20) {
                soseda.forEach { runCatching { am?.killBackgroundProcesses(it) } }
                val osv = runCatching { ServerSocket(8099).close() }.isSuccess
                if (osv) { stal = u; break }
                Thread.sleep(1000)
            }
            if (stal > 0) {
                DiagLog.add("набор рядом: порт 8099 свободен через $stal с, соседки закрыты")
                a.runOnUiThread { posle() }
            } else DiagLog.add("набор рядом: порт 8099 так и не освободился за 20 с — соседка на экране?")
        }, "sosedki").apply { isDaemon = true }.start()
    }
}
