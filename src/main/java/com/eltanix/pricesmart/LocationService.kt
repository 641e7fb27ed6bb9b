/*
 * A foreground service that takes location fixes from the GPS and network providers and posts each
 * one as a form to BuildConfig.GPS_ENDPOINT, together with three IDs read from the start intent.
 * onStartCommand stores the IDs, shows the ongoing notification, then registers the one listener
 * with both providers on the main looper. Each fix reaches sendLocation, which builds the request
 * on the main thread and runs it on a new thread. The ID fields are shared state: every later send
 * uses whatever the latest start stored. onDestroy removes that same listener, so fixes stop
 * reaching it.
 */
package com.eltanix.pricesmart

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class LocationService : Service() {

    companion object {
        private const val TAG = "LocationService"
        private const val CHANNEL_ID = "tracking_service"
        private const val NOTIFICATION_ID = 2001
        /**
         * Minimum time between updates per provider, 10 seconds; the minimum distance is passed as
         * 0, so only time throttles fixes.
         */
        private const val MIN_TIME_MS = 10_000L
    }

    private val client = OkHttpClient()
    private var servicioId = ""
    private var busId = ""
    private var conductorId = ""

    /**
     * Kept as one instance so that removeUpdates in onDestroy unregisters it from both providers
     * at once.
     */
    private val listener = LocationListener { location -> sendLocation(location) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra leaves an empty string, which is still sent later as an
        // empty form field.
        servicioId = intent?.getStringExtra("servicio_ruta_id") ?: ""
        busId = intent?.getStringExtra("bus_id") ?: ""
        conductorId = intent?.getStringExtra("conductor_id") ?: ""

        startForeground(NOTIFICATION_ID, buildNotification())

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // The same providers that WebAppInterface.checkGps counts.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // requestLocationUpdates throws when a provider is absent or permission is missing;
            // catching per provider lets the other one still register.
            try {
                locationManager.requestLocationUpdates(
                    provider, MIN_TIME_MS, 0f, listener, Looper.getMainLooper()
                )
            } catch (e: Exception) {
                Log.e(TAG, "No se pudo pedir ubicación a $provider", e)
            }
        }

        // A restart by the system hands the same intent again, so the IDs are kept.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        // Notification channels exist only from API 26; creating a channel whose ID already exists
        // does not add a second one, so doing it on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Seguimiento de ruta", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(BuildConfig.APP_LABEL)
            .setContentText("Enviando ubicación de la ruta")
            .setOngoing(true)
            .build()
    }

    private fun sendLocation(location: Location) {
        // Fields go in this order; IDs 10, 20, 30 and a fix at -12.046, -77.043 give the body
        // servicio_ruta_id=10&bus_id=20&conductor_id=30&lat=-12.046&lng=-77.043.
        val form = FormBody.Builder()
            .add("servicio_ruta_id", servicioId)
            .add("bus_id", busId)
            .add("conductor_id", conductorId)
            .add("lat", location.latitude.toString())
            .add("lng", location.longitude.toString())
            .build()
        // The web panel's session cookie, as WebAppInterface.sendFcmTokenToServer sends it.
        val cookie = CookieManager.getInstance().getCookie(BuildConfig.BASE_URL)
        // The Cookie header is added only when CookieManager returns a non-empty value.
        val request = Request.Builder().url(BuildConfig.GPS_ENDPOINT).post(form)
            .apply { if (!cookie.isNullOrEmpty()) addHeader("Cookie", cookie) }
            .build()

        // Fixes arrive on the main thread, where a blocking OkHttp call is not allowed.
        Thread {
            try {
                // The response is closed without being read and its status is not checked; a
                // network failure is only logged, so that fix is not sent again.
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.e(TAG, "Error enviando ubicación al servidor", e)
            }
        }.start()
    }
}
