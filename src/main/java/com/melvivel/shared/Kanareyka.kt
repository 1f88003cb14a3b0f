package com.melvivel.shared

object Kanareyka {

    private const val SHAG_MS = 20L
    // Запаздывание не больше этого порога не записывается.
    private const val TERPIMOST_MS = 15L

    private val ryad = Ryad("остановки приложения")
    @Volatile private var zhivet = false
    // Each start gets its own number, so a thread from before a stop ends even if start follows
    // at once.
    @Volatile private var pokolenie = 0

    @Synchronized
    fun start() {
        // A repeated call while running starts no second thread.
        if (zhivet) return
        zhivet = true
        val moyo = ++pokolenie
        val potok = Thread({
            var proshlo = chasy()
            while (zhivet && pokolenie == moyo) {
                try {
                    Thread.sleep(SHAG_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                val seychas = chasy()
                // Сколько сверх положенного шага прошло между пробуждениями.
                val zazor = seychas - proshlo - SHAG_MS
                // Waking 50 ms after the last wake gives 50 - 20 = 30 ms, which is recorded.
                if (zazor > TERPIMOST_MS) ryad.dobavit(zazor)
                proshlo = seychas
            }
        }, "kanareyka")
        // As a daemon, it never keeps the process alive.
        potok.isDaemon = true
        potok.priority = Thread.MAX_PRIORITY
        potok.start()
    }

    fun stop() { zhivet = false }

    fun snyat(): String = ryad.snyat()
}
