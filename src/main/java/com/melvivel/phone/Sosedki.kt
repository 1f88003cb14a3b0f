package com.melvivel.phone

import android.app.ActivityManager
import android.content.Context

import com.melvivel.shared.DiagLog

/**
 * Соседи по набору. Закрывает фоновые процессы других сборок набора.
 * Работает, только если у своего пакета есть суффикс ".p<номер>".
 */
object Sosedki {
    // Пакеты набора: com.melvivel2.(phone|tv|odin) с суффиксом вроде ".p2" или ".p74".
    private val NABOR = Regex("""^com\.wificast2\.(phone|tv|odin)\.p\d+$""")

    fun zakryt(ctx: Context) {
        // Без суффикса ".p<номер>" у своего пакета ничего не закрываем.
        val svoy = ctx.packageName
        // For example, "com.melvivel2.phone.p74" gives on = "com.melvivel2.phone" and suffix 74.
        val on = svoy.substringBeforeLast(".p", "")
        if (on.isEmpty() || svoy.substringAfterLast(".p").toIntOrNull() == null) return
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return
        val zakroem = ctx.packageManager.getInstalledPackages(0)
            .map { it.packageName }
            .filter { it != svoy && (it.startsWith("$on.p") || NABOR.matches(it)) }
        zakroem.forEach {
            try {
                am.killBackgroundProcesses(it)
            } catch (t: Throwable) {
                // не дали закрыть — пропускаем
            }
        }
        if (zakroem.isNotEmpty()) {
            DiagLog.add("набор рядом: закрыты фоновые соседки ${zakroem.joinToString()}")
            // The caller's thread pauses 400 ms, but only when something was closed.
            Thread.sleep(400)
        }
    }
}
