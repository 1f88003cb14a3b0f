package com.melvivel.shared

import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/**
 * Кольцевой буфер диагностических строк с необязательной записью в файл.
 *
 * [add] кладёт строку в кольцо в памяти (не более [CAPACITY] строк, старые вытесняются), а если
 * подключён файл ([attachFile]) — ещё и в очередь фонового писателя, который дописывает строки в
 * файл и подрезает его, когда тот превышает лимит. Вызывающий на вводе-выводе не ждёт.
 */
object DiagLog {
    private const val CAPACITY = 400

    /** Лимит размера файла журнала по умолчанию; при превышении старая часть срезается (`trim`). */
    const val MAX_FILE_BYTES: Long = 256 * 1024

    /**
     * Volatile because the writer thread reads sink and sinkLimit without taking a lock.
     */
    @Volatile private var sink: File? = null
    private val zamokPamyati = Any()
    private val lines = ArrayDeque<String>(CAPACITY)
    @Volatile private var sinkLimit: Long = MAX_FILE_BYTES

    /** Обычная запись строки: дописывает её в конец файла. */
    private val ZAPIS_PO_UMOLCHANIYU: (File, String) -> Unit = { f, line -> f.appendText(line + "\n") }
    /**
     * Volatile so the writer thread sees a swapped function on its next line.
     */
    @Volatile private var zapisStroki: (File, String) -> Unit = ZAPIS_PO_UMOLCHANIYU

    /** Подменяет функцию записи строки в файл. */
    internal fun podmenitZapis(zapis: (File, String) -> Unit) {
        zapisStroki = zapis
    }

    /** Возвращает обычную запись строки в файл. */
    internal fun vernutObychnuyuZapis() {
        zapisStroki = ZAPIS_PO_UMOLCHANIYU
    }

    /**
     * Включает запись строк в [file]; родительские каталоги создаются при необходимости.
     *
     * @param file файл журнала.
     * @param maxBytes лимит размера файла, по умолчанию [MAX_FILE_BYTES].
     */
    fun attachFile(file: File, maxBytes: Long = MAX_FILE_BYTES) {
        // A mkdirs failure is ignored here; later write errors are swallowed in writeLine.
        runCatching { file.parentFile?.mkdirs() }
        // The limit is set before sink. A writer that sees the new sink also sees the new limit.
        sinkLimit = maxBytes
        sink = file
    }

    /** Выключает запись в файл (кольцо в памяти при этом продолжает работать). */
    fun detachFile() {
        // Lines already queued after this are dropped by writeLine, because sink is null.
        sink = null
        sinkLimit = MAX_FILE_BYTES
    }

    fun add(line: String) {
        synchronized(zamokPamyati) {
            // With CAPACITY 400, adding the 401st line evicts the oldest one.
            if (lines.size >= CAPACITY) lines.removeFirst()
            lines.addLast(line)
        }
        // В файл пишет фоновый писатель, вызывающий не ждёт.
        if (sink != null) Writer.offer(line)
    }

    /**
     * Ждёт, пока очередь записи опустеет.
     *
     * @param timeoutMs время ожидания в мс.
     * @return true, если очередь опустела до истечения времени.
     */
    fun awaitWritten(timeoutMs: Long = 2000): Boolean = Writer.await(timeoutMs)

    /** Пишет одну строку в [sink] и при превышении лимита подрезает файл. Ошибки записи глотаются. */
    private fun writeLine(line: String) {
        val f = sink ?: return
        val limit = sinkLimit
        runCatching {
            zapisStroki(f, line)
            // runCatching keeps an I/O error from killing the writer thread.
            if (f.length() > limit) trim(f)
        }
    }

    /** Оставляет в [f] только последние строки общим размером не больше половины [sinkLimit] (минимум 1024). */
    private fun trim(f: File) {
        // Default 262144 gives keep 131072; maxBytes 1000 gives keep 1024.
        val keep = (sinkLimit / 2).coerceAtLeast(1024)
        val acc = ArrayDeque<String>()
        var size = 0L
        for (l in f.readLines().asReversed()) {
            // Counts characters, not bytes, plus one for the newline.
            size += l.length + 1
            // If the newest line alone exceeds keep, the file is rewritten to just a newline.
            if (size > keep) break
            acc.addFirst(l)
        }
        f.writeText(acc.joinToString("\n", postfix = "\n"))
    }

    /** Текущие строки, первая — самая старая. */
    fun snapshot(): List<String> = synchronized(zamokPamyati) { lines.toList() }

    fun clear() = synchronized(zamokPamyati) { lines.clear() }

    /** Фоновый писатель журнала: один поток-демон, который забирает строки из очереди и пишет их в файл. */
    private object Writer {
        private val queue = LinkedBlockingQueue<String>(2000)

        private val thread = Thread {
            while (true) {
                // An interrupt ends the thread for good; nothing restarts it.
                val line = try { queue.take() } catch (_: InterruptedException) { return@Thread }
                writeLine(line)
            }
        }.apply {
            name = "melvivel-diag-writer"
            // As a daemon it does not keep the process alive, so queued lines can be lost on exit
            // unless awaitWritten is called.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }

        fun offer(line: String) {
            // При переполнении очереди вытесняется самая старая строка.
            while (!queue.offer(line) && queue.poll() != null) {
            }
        }

        fun await(timeoutMs: Long): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                if (queue.isEmpty()) {
                    // take() уже вытащил последнюю строку, но writeLine мог ещё не отработать.
                    // Маленькая пауза — чтобы её запись в файл тоже завершилась.
                    Thread.sleep(20)
                    if (queue.isEmpty()) return true
                }
                Thread.sleep(5)
            }
            return false
        }
    }
}
