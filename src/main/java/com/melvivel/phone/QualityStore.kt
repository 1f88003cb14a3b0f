/*
 * Keeps the phone side's streaming and display preferences in one private SharedPreferences file,
 * reading and writing it on every call with no in-memory cache. QualitySettings goes through load
 * and save, while frame rate, capture size, codec and the flags each have their own load/save
 * pair, with defaults applied on read. Any knob can be marked manual: takeManual also stores the
 * custom mode marker, and returnAllToAuto clears every mark. Two snapshots, "mine" and "auto",
 * copy knob values aside so that restoreMine or restoreAuto can write them back later, and
 * primenitZavodskieSborki overwrites selected keys with factory values based on a stored marker.
 */
package com.melvivel.phone

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import com.melvivel.shared.DEFAULT_QUALITY
import com.melvivel.shared.DiagLog
import com.melvivel.shared.QualitySettings
import com.melvivel.shared.Rezhim
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Пишет строку в лог и в журнал диагностики с отметкой времени. */
fun note(text: String) {
    Log.i("MelviVel", text)
    // A new SimpleDateFormat is built on each call, and the prefix is local time of day only, for
    // example "14:05:09  text", with two spaces before the message.
    DiagLog.add(
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) + "  " + text,
    )
}

/** Сохраняет выбранное качество между запусками приложения. */
object QualityStore {

    /** Старый аппаратный кодировщик H.264 MediaTek (mt6768/mt6769). */
    val slabyH264: Boolean by lazy {
        val slabye = setOf("mt6768", "mt6769")
        // Lowercasing with Locale.ROOT lets a mixed-case hardware name still match the lowercase
        // set entries.
        val e = Build.HARDWARE.lowercase(Locale.ROOT)
        // Both conditions must hold: the hardware name is in the set, and the codec list has an
        // AVC encoder whose name starts with the MTK prefix. Any exception while querying codecs
        // yields false, and lazy computes the result once per process.
        e in slabye && runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { i ->
                i.isEncoder &&
                    i.supportedTypes.any { t -> t.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) } &&
                    i.name.startsWith("OMX.MTK.VIDEO.ENCODER.AVC", ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    /**
     * All keys below live in this one file. primenitZavodskieSborki writes several of them as
     * string literals, so renaming a constant must be matched there.
     */
    private const val PREFS = "melvivel_quality"
    private const val KEY_BITRATE = "bitrate_kbps"
    private const val KEY_LEAD = "render_lead_ms"
    private const val KEY_AUDIO_TRIM = "audio_trim_ms"
    private const val KEY_AUTO_SYNC = "auto_sync"
    private const val KEY_CAPTURE_MAX = "capture_max"
    private const val KEY_FPS = "target_fps"
    private const val SVOY = "SVOY"

    /** Ручки качества; каждую можно взять на ручную. */
    enum class Knob { BITRATE, FPS, CAPTURE, LEAD }
    /**
     * Produces keys such as "manual_bitrate" or "manual_capture". Renaming an enum entry changes
     * its key and orphans marks stored under the old name.
     */
    private fun manualKey(k: Knob) = "manual_" + k.name.lowercase()

    /** true = ручка на РУЧНУЮ — автоматика её не трогает. */
    fun isManual(context: Context, knob: Knob): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(manualKey(knob), false)

    /** Взяли ручку на ручную: режим становится «Свой». */
    fun takeManual(context: Context, knob: Knob) {
        // Both writes go in one edit, so the manual mark and the custom mode are applied together.
        // apply makes them visible to later reads at once, even before they reach disk.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(manualKey(knob), true)
            .putString(KEY_REZHIM, SVOY)
            .apply()
        // Keeps Rezhimy.vybran consistent with the stored mode, where null stands for the custom
        // mode as in loadRezhim's contract.
        Rezhimy.vybran.value = null
    }

    private const val KEY_REZHIM = "rezhim"

    private const val KEY_AUTO_TUNE = "auto_tune"
    /**
     * Off when the key has never been written.
     */
    fun loadAutoTune(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_TUNE, false)
    fun saveAutoTune(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AUTO_TUNE, value).apply()
    }

    /** Уже спрашивали про оверлей. */
    fun loadOverlaySprashivali(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("overlay_sprashivali", false)
    fun saveOverlaySprashivali(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("overlay_sprashivali", value).apply()
    }

    /** Автоматика размера (по умолчанию включена). */
    fun loadAvtomatika(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("avtomatika_razmera", true)
    fun saveAvtomatika(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("avtomatika_razmera", value).apply()
    }

    /** Какой режим сейчас; null — Свой. */
    fun loadRezhim(context: Context): Rezhim? {
        // A missing key returns KINO before any lookup, so only a file with no stored mode gets
        // this default.
        val s = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_REZHIM, null)
            // Первый запуск — Кино.
            ?: return Rezhim.KINO
        // A stored name that matches no Rezhim entry yields null.
        return Rezhim.entries.find { it.name == s }
    }

    fun saveRezhim(context: Context, rezhim: Rezhim) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_REZHIM, rezhim.name).apply()
        // Unlike takeManual, this leaves the manual marks untouched; it only records the mode and
        // publishes it to Rezhimy.vybran.
        Rezhimy.vybran.value = rezhim
    }

    /**
     * «Свои» — то, что выбрал пользователь вручную.
     * Берём текущее значение каждой ручки из сохранённых настроек.
     */
    fun rememberMine(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Values come from what is already stored, not from the screen, so unsaved changes are not
        // captured. Lead is included here even though the auto snapshot has no lead.
        val q = load(context)
        p.edit()
            .putInt("mine_bitrate", q.bitrateKbps)
            .putInt("mine_lead", q.renderLeadMs)
            .putInt("mine_fps", loadFps(context))
            .putInt("mine_capture", loadCaptureMax(context))
            .apply()
    }

    /** Запоминает значения, подобранные автоматикой. */
    fun rememberAuto(context: Context, bitrateKbps: Int, fps: Int, capture: Int) {
        // Lead is not part of this snapshot, so restoreAuto keeps whatever lead is current.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("auto_bitrate", bitrateKbps)
            .putInt("auto_fps", fps)
            .putInt("auto_capture", capture)
            .apply()
    }

    /** Возвращает значения, подобранные автоматикой, если они есть. */
    fun restoreAuto(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // auto_bitrate serves as the presence marker for the whole snapshot; if it is absent,
        // nothing is written.
        if (!p.contains("auto_bitrate")) return
        val q = load(context)
        // Only bitrate is replaced, while lead, audio trim and auto-sync are carried over from the
        // current settings.
        save(context, QualitySettings(
            p.getInt("auto_bitrate", q.bitrateKbps),
            q.renderLeadMs,
            q.audioTrimMs,
            q.autoSyncEnabled,
        ))
        // saveFps and saveCaptureMax clamp again, so an out-of-range snapshot value is stored at
        // the nearest bound.
        saveFps(context, p.getInt("auto_fps", loadFps(context)))
        saveCaptureMax(context, p.getInt("auto_capture", loadCaptureMax(context)))
    }

    /** Битрейт, подобранный автоматикой, или текущий. */
    fun autoBitrate(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt("auto_bitrate", load(context).bitrateKbps)

    /** true — все ручки на Авто. */
    fun allAuto(context: Context): Boolean =
        Knob.values().none { isManual(context, it) }

    /** Есть ли запомненные «Свои». */
    fun hasMine(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .contains("mine_bitrate")

    /**
     * Works like restoreAuto but on the "mine" snapshot, and it also restores lead. Audio trim and
     * auto-sync stay as they are, and nothing happens until rememberMine has run once.
     */
    fun restoreMine(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains("mine_bitrate")) return
        val q = load(context)
        save(context, QualitySettings(
            p.getInt("mine_bitrate", q.bitrateKbps),
            p.getInt("mine_lead", q.renderLeadMs),
            q.audioTrimMs,
            q.autoSyncEnabled,
        ))
        saveFps(context, p.getInt("mine_fps", loadFps(context)))
        saveCaptureMax(context, p.getInt("mine_capture", loadCaptureMax(context)))
    }

    /** Снимает все ручки с ручной — всё снова на Авто. */
    fun returnAllToAuto(context: Context) {
        // One editor removes every manual_* key. The stored mode and both snapshots are left as
        // they are, so loadRezhim still returns the previously stored mode.
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        Knob.values().forEach { e.remove(manualKey(it)) }
        e.apply()
    }

    /** Кодек; по умолчанию заводской. */
    fun loadCodec(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("codec", zavodKodek()) ?: zavodKodek()

    /** Заводской кодек. */
    private fun zavodKodek(): String = "H264"

    /**
     * Stored uppercased, so "h265" becomes "H265". loadCodec falls back to H264 only when the key
     * is missing.
     */
    fun saveCodec(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("codec", value.uppercase(Locale.ROOT)).apply()
    }

    fun loadWifiZamok(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("wifi_zamok", false)

    fun saveWifiZamok(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("wifi_zamok", value).apply()
    }

    /**
     * Один раз на сборку сбрасывает настройки к заводским; [sbros] — по кнопке, в любой раз.
     * Возвращает сообщение для журнала или null, если сброс уже был.
     */
    fun primenitZavodskieSborki(context: Context, sbros: Boolean = false): String? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns early only when the marker equals 74 and sbros is false. A missing marker reads
        // as -1, so a file without it, or with any other number, triggers the reset.
        if (!sbros && p.getInt("nomer_sborki", -1) == 74) return null

        val zavod = DEFAULT_QUALITY
        // Only these keys are overwritten, and lead is set to 0 rather than DEFAULT_QUALITY's
        // lead. Audio trim, auto-sync, manual marks, mode, snapshots, scale, mirror and stretch
        // flags are kept.
        p.edit()
            .putInt("bitrate_kbps", zavod.bitrateKbps)
            .putInt("render_lead_ms", 0)
            .putInt("capture_max", DEFAULT_CAPTURE_MAX)
            .putInt("target_fps", DEFAULT_FPS)
            .putString("codec", zavodKodek())
            .putBoolean("wifi_zamok", false)
            .putInt("nomer_sborki", 74)
            .apply()
        // The message reuses the values just written, and the MediaTek note is appended only when
        // slabyH264 is true.
        return "Телефон 74: первый запуск сборки — заводские: " +
            "поток ${zavod.bitrateKbps} кбит, съёмка ${DEFAULT_CAPTURE_MAX}, " +
            "кадры ${DEFAULT_FPS}, задержка картинки 0, " +
            "кодек ${zavodKodek()}" +
            (if (QualityStore.slabyH264)
                " (старый кодировщик MediaTek — программный VP8, размер подберёт авторазмер)"
            else "") +
            ", Wi-Fi-замок выкл"
    }

    /** Частота кадров по умолчанию. */
    const val DEFAULT_FPS = 60

    fun loadFps(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_FPS, DEFAULT_FPS)

    /**
     * Clamped to 24..120, so 200 is stored as 120 and 15 as 24. loadFps does not clamp, so the
     * bound holds only for values written through here.
     */
    fun saveFps(context: Context, value: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_FPS, value.coerceIn(24, 120)).apply()
    }

    /** Длинная сторона захвата (px) по умолчанию. */
    const val DEFAULT_CAPTURE_MAX = 1920

    /**
     * Returns DEFAULT_CAPTURE_MAX, 1920, when nothing is stored.
     */
    fun loadCaptureMax(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_CAPTURE_MAX, DEFAULT_CAPTURE_MAX)

    /** Масштаб авторазмера (по умолчанию 1.0). */
    fun loadAvtoMasshtab(context: Context): Double =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("avto_masshtab", 1f).toDouble()

    /**
     * Stored as a Float, so the Double that loadAvtoMasshtab reads back can differ in its low
     * digits from the one saved.
     */
    fun saveAvtoMasshtab(context: Context, value: Double) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat("avto_masshtab", value.toFloat()).apply()
    }

    /**
     * Clamped to 640..3840 px, so 500 is stored as 640 and 4000 as 3840.
     */
    fun saveCaptureMax(context: Context, value: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_CAPTURE_MAX, value.coerceIn(640, 3840)).apply()
    }


    /**
     * Each field falls back to DEFAULT_QUALITY on its own, so a partly written file mixes stored
     * and default values.
     */
    fun load(context: Context): QualitySettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val d = DEFAULT_QUALITY
        return QualitySettings(
            prefs.getInt(KEY_BITRATE, d.bitrateKbps),
            prefs.getInt(KEY_LEAD, d.renderLeadMs),
            prefs.getInt(KEY_AUDIO_TRIM, d.audioTrimMs),
            prefs.getBoolean(KEY_AUTO_SYNC, d.autoSyncEnabled),
        )
    }



    private const val KEY_RASTYANUT = "rastyanut_na_ves_ekran"

    /** Растянуть картинку на весь экран (по умолчанию нет). */
    fun loadRastyanut(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_RASTYANUT, false)

    /**
     * Off by default, as read by loadRastyanut.
     */
    fun saveRastyanut(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_RASTYANUT, value).apply()
    }

    /** true — картинка как в зеркале; false — как есть. */
    private const val KEY_MIRRORED = "mirrored"

    fun loadMirrored(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_MIRRORED, false)

    fun saveMirrored(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_MIRRORED, value).apply()
    }

    /**
     * Writes all four QualitySettings fields in one edit and leaves fps, capture size, codec and
     * manual marks untouched.
     */
    fun save(context: Context, settings: QualitySettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_BITRATE, settings.bitrateKbps)
            .putInt(KEY_LEAD, settings.renderLeadMs)
            .putInt(KEY_AUDIO_TRIM, settings.audioTrimMs)
            .putBoolean(KEY_AUTO_SYNC, settings.autoSyncEnabled)
            .apply()
    }
}
