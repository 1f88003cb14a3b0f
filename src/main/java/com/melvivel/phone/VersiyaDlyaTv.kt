package com.melvivel.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import java.io.File

/**
 * «Версия для телевизора»: свой apk сохраняем или отправляем, чтобы потом установить его на телевизоре.
 *
 * Свой apk берём с диска (`sourceDir`). Если его нет или он разбит на сплиты — ведём на сайт.
 */
object VersiyaDlyaTv {

    const val TIP_APK = "application/vnd.android.package-archive"
    const val IMYA = "MelviVel-dlya-TV.apk"

    /** Спрашивает, что сделать с apk: сохранить или отправить себе. */
    fun pokazat(a: Activity, sohranit: () -> Unit) {
        val apk = svoyApk(a)
        if (apk == null) {   // своего apk нет — направим на сайт
            otkrytSayt(a)
            return
        }
        AlertDialog.Builder(a)
            .setTitle("Версия для телевизора")
            .setMessage(
                "Это тот же MelviVel — на телевизоре он бесплатный. Положите файл туда, " +
                        "откуда его откроет телевизор:\n\n" +
                        "• «Сохранить» — в Загрузки, на флешку (через переходник) или в облако;\n" +
                        "• «Отправить» — себе в мессенджер или на почту, чтобы скачать на " +
                        "компьютере и перенести на флешку.\n\n" +
                        "На телевизоре откройте файл проводником и установите. " +
                        "Или наберите в браузере телевизора melvivel.example/tv."
            )
            .setPositiveButton("Сохранить") { _, _ -> sohranit() }
            .setNeutralButton("Отправить") { _, _ -> otpravit(a, apk, sohranit) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Свой apk с диска или null, если приложение разбито на сплиты или файл не читается. */
    private fun svoyApk(a: Activity): File? {
        val info = a.applicationInfo
        // A split install has no single apk to hand over, so it counts as having no apk at all and
        // the user is sent to the website instead.
        if (!info.splitSourceDirs.isNullOrEmpty()) return null
        // The file may exist but be unreadable; that also gives null and leads to the website.
        return File(info.sourceDir).takeIf { it.canRead() }
    }

    /** Открывает страницу с файлом для телевизора; если не вышло — подсказка тостом. */
    private fun otkrytSayt(a: Activity) {
        runCatching {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://melvivel.example/tv")))
        }.onFailure {
            Toast.makeText(a, "Файл для телевизора — на сайте melvivel.example/tv", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Отправить себе дальше — в мессенджер, на почту, в облако: копия кладётся в Загрузки
     * и уходит через выбор приложения.
     */
    private fun otpravit(a: Activity, apk: File, sohranit: () -> Unit) {
        // Without MediaStore.Downloads there is nowhere to put the copy, so the user saves it
        // first and sends it from Downloads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {   // MediaStore.Downloads — с Android 10
            Toast.makeText(a, "Сохраните файл, затем отправьте его из Загрузок", Toast.LENGTH_LONG).show()
            sohranit()
            return
        }
        Toast.makeText(a, "Готовлю файл…", Toast.LENGTH_SHORT).show()
        // Copying the apk is disk work, so it runs off the UI thread; only the toasts and the
        // chooser go back to it.
        Thread {
            // Any exception while copying becomes null, which shows the failure toast.
            val kuda = runCatching { vZagruzki(a, apk) }.getOrNull()
            a.runOnUiThread {
                if (kuda == null) {
                    Toast.makeText(a, "Не вышло подготовить файл", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val otpr = Intent(Intent.ACTION_SEND)
                    .setType(TIP_APK)
                    .putExtra(Intent.EXTRA_STREAM, kuda)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If no app can take the chooser, nothing is shown; the copy stays in Downloads.
                runCatching {
                    a.startActivity(
                        Intent.createChooser(otpr, "Куда отправить файл для телевизора")
                    )
                }
            }
        }.start()
    }

    /** Копия в общие Загрузки; пока пишем, запись помечена `IS_PENDING`. */
    private fun vZagruzki(a: Activity, apk: File): Uri? {
        val cr = a.contentResolver

        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, IMYA)
            put(MediaStore.MediaColumns.MIME_TYPE, TIP_APK)
            // While IS_PENDING is 1, other apps cannot see the entry, so nobody picks up a
            // half-written apk.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
        val potok = cr.openOutputStream(uri) ?: return null
        potok.use { out -> apk.inputStream().use { it.copyTo(out) } }

        // Clearing IS_PENDING publishes the finished file.
        val gotov = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        cr.update(uri, gotov, null, null)
        return uri
    }

    /** Пишет свой apk по адресу `kuda` в фоновом потоке и сообщает итог тостом. */
    fun zapisat(a: Activity, kuda: Uri) {
        // With no apk, this returns without any toast.
        val apk = svoyApk(a) ?: return
        Thread {
            // copyTo returns a byte count, which is non-null even for zero bytes. A null stream or
            // any exception gives null, so vyshlo is false.
            val vyshlo = runCatching {
                a.contentResolver.openOutputStream(kuda)?.use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                }
            }.getOrNull() != null
            a.runOnUiThread {
                Toast.makeText(
                    a,
                    if (vyshlo) "Сохранено: $IMYA. На телевизоре откройте его проводником и установите."
                    else "Не вышло сохранить файл",
                    Toast.LENGTH_LONG
                ).show()
            }
        }.start()
    }
}
