/*
 * Receives Firebase Cloud Messaging push messages and turns each one into a system notification
 * that reopens MainActivity when tapped. onMessageReceived first registers the two channels. It
 * then takes the title and body from the message's notification part, falling back to defaults,
 * and picks a channel from the "type" data key. showNotification checks the notification
 * permission and copies every data entry into the launch Intent as an extra. It then wraps that
 * Intent in a PendingIntent and posts the notification. The channel IDs in the companion object
 * tie channel registration to channel selection.
 */
package com.eltanix.pricesmart

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFCMService"
        private const val CHANNEL_TRACKING = "tracking_alerts"
        private const val CHANNEL_GENERAL  = "general_notifications"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Nuevo token FCM: $token")
        // El token se envía al servidor desde WebAppInterface.syncFcmToken()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Channels are registered again on every message; creating a channel whose ID already
        // exists does not reset settings the user has changed, so repeating the call each time
        // does no harm.
        ensureNotificationChannels()

        // Data-only messages have no notification part, so the title falls back to the build's app
        // label and the body falls back to a fixed text.
        val title = remoteMessage.notification?.title ?: BuildConfig.APP_LABEL
        val body  = remoteMessage.notification?.body  ?: "Tienes una notificación."
        val data  = remoteMessage.data

        // A missing "type" counts as "general". Only the exact value "tracking_warning" reaches
        // the high-importance tracking channel; for example, "tracking_ok" goes to the general
        // channel.
        val type = data["type"] ?: "general"

        val channelId = when (type) {
            "tracking_warning" -> CHANNEL_TRACKING
            else               -> CHANNEL_GENERAL
        }

        showNotification(
            title = title,
            body = body,
            channelId = channelId,
            data = data
        )
    }

    private fun ensureNotificationChannels() {
        // Channels exist only from Android 8 onward; on older versions the builder's own priority,
        // sound and vibration decide how the notification appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Canal para alertas de tracking (más importante)
        val trackingChannel = NotificationChannel(
            CHANNEL_TRACKING,
            "Alertas de Tracking",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos cuando un servicio está iniciado y no llega ubicación"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(trackingChannel)

        // Canal general
        val generalChannel = NotificationChannel(
            CHANNEL_GENERAL,
            "Notificaciones generales",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notificaciones generales"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(generalChannel)
    }

    private fun showNotification(
        title: String,
        body: String,
        channelId: String,
        data: Map<String, String>
    ) {
        // Android 13+ necesita permiso POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, a message that arrives without the runtime grant is dropped
            // after a warning log; it is not queued for later.
            val granted = ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                Log.w(TAG, "Sin permiso POST_NOTIFICATIONS, no se muestra la notificación")
                return
            }
        }

        // Intent para abrir la app al tocar la notificación
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity that is already on top
            // instead of stacking a new copy, and hands it the Intent with the message extras.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Pasa los datos del mensaje como extras
            data.forEach { (key, value) -> putExtra(key, value) }
        }

        // The millisecond clock cut to an Int serves as the notification ID, so each message gets
        // its own entry instead of replacing the previous one. It is the request code too, so
        // FLAG_UPDATE_CURRENT keeps each notification's PendingIntent with its own message's extras.
        val notificationId = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // The vibration pattern reads as wait 0 ms, vibrate 250 ms, pause 150 ms, vibrate 250 ms.
        // Sound, vibration and priority set here take effect only before Android 8, because from
        // then on the channel's settings govern them. Auto-cancel removes the entry once it is
        // tapped.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0L, 250L, 150L, 250L))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pendingIntent)

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(notificationId, builder.build())
    }
}
