package com.melvivel.phone

/**
 * Авто‑настройка качества по живой телеметрии телефона.
 *
 * Если связка долго жмёт качество (cpu/bandwidth) или телефон не вытягивает частоту
 * при достаточной полосе — опускаемся на ступень ниже. После долгой чистой работы
 * пробуем ступень выше, но не ту, что уже не удержалась.
 */
class AvtoTuning(
    private val note: (String) -> Unit,
    /** Применить ступень (capture, fps). */
    private val stupenka: (capture: Int, fps: Int) -> Unit,
    private val chitatFps: () -> Int,
    private val chitatCapture: () -> Int,
) {
    data class Stupen(val capture: Int, val fps: Int)

    // от силы к экономии; fps потолок 60
    private val stupeni = listOf(
        Stupen(1920, 60), Stupen(1920, 30),
        Stupen(1280, 30), Stupen(1280, 24), Stupen(960, 24))

    private var nomer = 0
    private var zhmyot = 0L               // момент, с которого телеметрия плохая
    private var chisto = 0L               // момент, с которого всё хорошо
    private var poslednyayaPravka = 0L
    private var neDerzhit = mutableSetOf<Int>()   // индексы ступеней, которые не удержались
    private var soobshchilNedobor = false
    private var poslednyayaPrichina = ""

    fun start(capture: Int, fps: Int) {
        // первая ступень не сильнее уже выставленной
        nomer = stupeni.indexOfFirst { it.capture <= capture && it.fps <= fps }.let {
            if (it < 0) stupeni.lastIndex else it
        }
        zhmyot = 0; chisto = 0; poslednyayaPravka = 0
        neDerzhit.clear()
        note("автонастройка: начинаю со ступени ${stupeni[nomer].capture}/${stupeni[nomer].fps}")
    }

    /**
     * Зовётся на каждой телеметрии. Сама решает смену ступени.
     * @param prichina что ограничивает связку: bandwidth/cpu/none
     * @param snyato сколько кадров выходит по факту
     * @param mbit полоса по факту
     * @param ruchnye настройки выставлены вручную — тогда ничего не трогаем
     */
    fun otchet(prichina: String, snyato: Double, mbit: Double,
               ruchnye: Boolean) {
        val now = System.currentTimeMillis()
        // под ручным управлением авто молчит и ничего не трогает
        if (ruchnye) return
        // пользователь мог сам передвинуть ползунки, пока крутим авто: идём от реальной ступени
        sverit()
        // телефон НЕ ДЕРЖИТ частоту: второй сигнал «дожим».
        // Только при достаточной полосе, чтобы недобор честно был ИМЕННО на кадрах.
        val cel = stupeni[nomer].fps
        // Frame shortfall counts only with at least 1 Mbit of bandwidth and a nonzero frame rate.
        // At 30 requested fps, anything under 24 fps is a shortfall.
        val nedobor = mbit >= ZHIVAYA_KARTINKA_MBIT && snyato > 0 && snyato < cel * DOLYA_CHESTNOSTI
        if (nedobor && !soobshchilNedobor) {
            note("автонастройка: просим %d кадров, выходит %.0f — телефон не вытягивает"
                .format(cel, snyato))
            soobshchilNedobor = true
        }
        // Resetting the flag lets the shortfall be reported again after it recovers.
        if (!nedobor) soobshchilNedobor = false

        // An empty reason or "none" counts as healthy; only the shortfall or a named limit counts
        // as bad.
        val plokho = nedobor || (prichina.isNotEmpty() && prichina != "none")
        if (!plokho) {
            if (chisto == 0L) chisto = now
            zhmyot = 0L
            // Clearing the reason lets the same limit be reported again the next time it appears.
            poslednyayaPrichina = ""
        } else {
            if (zhmyot == 0L) zhmyot = now
            chisto = 0L
            if (prichina.isNotEmpty() && prichina != "none" && prichina != poslednyayaPrichina) {
                note("автонастройка: связка жмёт качество — ${when (prichina) {
                    "cpu" -> "телефон не успевает сжимать"
                    "bandwidth" -> "канал не пропускает столько"
                    else -> prichina
                }}")
                poslednyayaPrichina = prichina
            }
        }
        // Right after a change, no further step is taken for 30 s. Since poslednyayaPravka starts
        // at 0, the first check after start passes.
        if (now - poslednyayaPravka < PAUZA_MS) return

        if (zhmyot != 0L && now - zhmyot >= TERPENIE_MS &&
            nomer < stupeni.lastIndex) {
            // The failed step is remembered so the climb back up stops below it.
            neDerzhit.add(nomer)            // эту ступень телефон не вытянул — больше не идём выше
            nomer++; primenit(now, "ниже"); return
        }
        if (chisto != 0L && now - chisto >= OTDYH_MS &&
            nomer > 0 && (nomer - 1) !in neDerzhit) {
            nomer--; primenit(now, "выше"); return
        }
    }

    /**
     * Сверяет ступень с реально выставленными настройками: если их сменили снаружи,
     * дальше идём от новой ступени.
     */
    private fun sverit() {
        val fps = chitatFps()
        val capture = chitatCapture()
        val cur = stupeni.indexOfFirst {
            it.capture <= capture && it.fps <= fps
        }.let { if (it < 0) stupeni.lastIndex else it }
        if (cur != nomer) {
            note("автонастройка: настройки сменились снаружи — иду от ступени " +
                    "${stupeni[cur].capture}/${stupeni[cur].fps}")
            // An outside change makes the old timers and failed steps meaningless, so they are
            // reset.
            nomer = cur; zhmyot = 0; chisto = 0; neDerzhit.clear()
        }
    }

    /**
     * Строка состояния: на какой ступени, почему не пробует выше, сколько секунд чисто и сколько жмёт.
     */
    fun sostoyanie(ruchnye: Boolean = false): String {
        if (ruchnye) return "автонастройка: молчу — ползунки выставлены вручную"
        val now = System.currentTimeMillis()
        val st = stupeni[nomer]
        val chistoSek = if (chisto == 0L) 0L else (now - chisto) / 1000
        val zhmyotSek = if (zhmyot == 0L) 0L else (now - zhmyot) / 1000
        val vyshePochemu = when {
            nomer <= 0 || (nomer - 1) in neDerzhit ->
                ", выше не пробую: та ступень не держится"
            // After 100 clean seconds this shows 80 s until the step up.
            chistoSek < (OTDYH_MS / 1000) -> ", до подъёма ${OTDYH_MS / 1000 - chistoSek} с"
            else -> ", готов пробовать выше"
        }
        return "автонастройка: ступень ${st.capture}/${st.fps}, чисто $chistoSek с, " +
                "жмёт $zhmyotSek с$vyshePochemu"
    }

    private fun primenit(now: Long, kuda: String) {
        val st = stupeni[nomer]
        poslednyayaPravka = now
        // Timers restart so the new step gets the full 15 s of patience or 180 s of rest.
        zhmyot = 0L; chisto = 0L
        note("автонастройка: ступень $kuda — ${st.capture} точек, ${st.fps} кадров")
        stupenka(st.capture, st.fps)
    }

    private companion object {
        const val TERPENIE_MS = 15_000L
        const val OTDYH_MS = 180_000L
        const val PAUZA_MS = 30_000L
        const val ZHIVAYA_KARTINKA_MBIT = 1.0
        const val DOLYA_CHESTNOSTI = 0.8
    }
}
