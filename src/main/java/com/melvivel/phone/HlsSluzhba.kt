/*
 * Runs the HLS probe inside a mediaProjection foreground service. start passes the capture grant,
 * a result code and a data Intent, as extras. onStartCommand raises the ongoing notification and
 * hands the grant to HlsProba.start. A stop-action Intent or onDestroy calls HlsProba.stop.
 * Without a data extra, the service stops itself at once.
 */
package com.melvivel.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground-служба с типом mediaProjection, под которой [HlsProba] запускается
 * с полученным разрешением на съёмку и останавливается вместе со службой.
 */
class HlsSluzhba : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // stop sends this action through startService, so stopping also goes through
        // onStartCommand.
        if (intent?.action == ACTION_STOP) {
            HlsProba.stop()
            stopSelf()
            return START_NOT_STICKY
        }

        // The foreground notification goes up before the extras are checked, since a service
        // launched with startForegroundService must enter the foreground promptly.
        raiseNotification()

        // A missing intent or code extra gives 0.
        val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        val data = if (Build.VERSION.SDK_INT >= 33)
            intent?.getParcelableExtra(EXTRA_DATA, Intent::class.java)
        else @Suppress("DEPRECATION") intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        if (data == null) {
            note("HLS-проба: нет разрешения на съёмку — служба останавливается")
            stopSelf()
            return START_NOT_STICKY
        }

        HlsProba.start(this, code, data)
        // Not sticky: a restart would bring a null intent and no capture consent, and on API 34 or
        // later raiseNotification would then throw before the null check.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopping the probe here as well covers the service being destroyed without the stop
        // action.
        HlsProba.stop()
        super.onDestroy()
    }

    private fun raiseNotification() {
        val kanal = NotificationChannel(CHANNEL_ID, "HLS-проба", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(kanal)
        val uvedomlenie = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("HLS-проба")
            .setContentText("Буферизованное зеркало — отладочный режим")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setOngoing(true)
            .build()
        // On API 34 and later, the mediaProjection type must be given to match the capture
        // consent; 2 is this service's notification id.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(2, uvedomlenie, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else
            startForeground(2, uvedomlenie)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "melvivel2-hls"
        private const val ACTION_STOP = "com.melvivel.phone.HLS_STOP"
        private const val EXTRA_CODE = "code"
        private const val EXTRA_DATA = "data"

        fun start(context: Context, resultCode: Int, data: Intent) {
            context.startForegroundService(
                Intent(context, HlsSluzhba::class.java)
                    .putExtra(EXTRA_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data)
            )
        }

        fun stop(context: Context) {
            context.startService(Intent(context, HlsSluzhba::class.java).setAction(ACTION_STOP))
        }
    }
}
