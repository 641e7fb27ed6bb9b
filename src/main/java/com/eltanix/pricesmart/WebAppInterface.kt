/*
 * Bridge object exposed to a WebView page, whose JavaScript can call each @JavascriptInterface
 * method. It reports GPS and location-permission state and opens system settings screens. It
 * starts or stops LocationService and mirrors the tracking flag and its three IDs into
 * SharedPreferences, so isTrackingActive can answer later. syncFcmToken fetches the current FCM
 * token asynchronously and posts it, along with the WebView's cookies, to a configured endpoint on
 * a background thread. Bridge calls arrive on a WebView thread rather than the main thread, so UI
 * work such as the Toast is posted to the UI thread.
 */
package com.eltanix.pricesmart

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class WebAppInterface(private val activity: ComponentActivity) {

    companion object {
        /**
         * Preference keys. The three ID keys use the same strings as the extras put on the
         * LocationService Intent.
         */
        private const val KEY_TRACKING_ACTIVE = "tracking_active"
        private const val KEY_SERVICIO_ID = "servicio_ruta_id"
        private const val KEY_BUS_ID = "bus_id"
        private const val KEY_CONDUCTOR_ID = "conductor_id"
    }

    /**
     * Lazy, so the preferences file is opened on first use from the page rather than when the
     * bridge is constructed.
     */
    private val prefs by lazy {
        activity.getSharedPreferences(BuildConfig.PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ----- GPS / permisos / tracking -----

    @JavascriptInterface
    fun checkGps(): Boolean {
        val locationManager =
            activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider is enough, so a device with only network location switched on counts as
        // having GPS enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JavascriptInterface
    fun openGpsSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * Abre los ajustes de la app en Android (para reactivar permisos)
     */
    @JavascriptInterface
    fun openAppSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * Permiso de ubicación:
     * - true si FINE_LOCATION o COARSE_LOCATION otorgado
     */
    @JavascriptInterface
    fun checkLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        val coarse = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        // Coarse permission alone returns true, so tracking may start with only approximate
        // location granted.
        return fine || coarse
    }

    /**
     * Indica si el tracking está marcado como activo según SharedPreferences.
     */
    @JavascriptInterface
    fun isTrackingActive(): Boolean {
        return prefs.getBoolean(KEY_TRACKING_ACTIVE, false)
    }

    /**
     * Inicia el servicio de ubicación.
     */
    @JavascriptInterface
    fun iniciarTracking(servicioId: String, busId: String, conductorId: String) {
        // Without permission nothing is saved and the service is not started. The Toast goes
        // through runOnUiThread because this method runs off the main thread.
        if (!checkLocationPermission()) {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Debes conceder permiso de ubicación a la app antes de iniciar la ruta.",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // Guardar estado + datos para tracking
        prefs.edit()
            .putBoolean(KEY_TRACKING_ACTIVE, true)
            .putString(KEY_SERVICIO_ID, servicioId)
            .putString(KEY_BUS_ID, busId)
            .putString(KEY_CONDUCTOR_ID, conductorId)
            .apply()

        // State is saved before the service starts. apply() writes to disk later but updates the
        // in-memory value at once, so isTrackingActive returns true right after this call.
        val intent = Intent(activity, LocationService::class.java).apply {
            putExtra("servicio_ruta_id", servicioId)
            putExtra("bus_id", busId)
            putExtra("conductor_id", conductorId)
        }

        // Starting in foreground mode obliges LocationService to call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(activity, intent)
    }

    /**
     * Detiene el servicio de ubicación.
     */
    @JavascriptInterface
    fun detenerTracking() {
        // The flag is cleared and the saved IDs are removed before the service is stopped. Calling
        // stopService when the service is not running simply has no effect.
        prefs.edit()
            .putBoolean(KEY_TRACKING_ACTIVE, false)
            .remove(KEY_SERVICIO_ID)
            .remove(KEY_BUS_ID)
            .remove(KEY_CONDUCTOR_ID)
            .apply()

        val intent = Intent(activity, LocationService::class.java)
        activity.stopService(intent)
    }

    // ----- FCM TOKEN → Servidor -----

    /**
     * Obtiene el token FCM actual y lo envía al backend (save_fcm_token.php)
     */
    @JavascriptInterface
    fun syncFcmToken() {
        // The token arrives later in this listener and syncFcmToken returns at once, so the page
        // gets no result back.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("MyFCMService", "No se pudo obtener token FCM", task.exception)
                return@addOnCompleteListener
            }

            // A successful task with a null token ends silently without contacting the server.
            val token = task.result ?: return@addOnCompleteListener
            sendFcmTokenToServer(token)
        }
    }

    private fun sendFcmTokenToServer(token: String) {
        val baseUrl = BuildConfig.BASE_URL

        // Saca las cookies directamente del CookieManager de WebView
        val cookie = CookieManager.getInstance().getCookie(baseUrl) ?: ""

        val client = OkHttpClient()

        val formBody = FormBody.Builder()
            .add("fcm_token", token)
            .build()

        val requestBuilder = Request.Builder()
            .url(BuildConfig.FCM_TOKEN_ENDPOINT)
            .post(formBody)

        // getCookie returning null becomes an empty string, and in that case no Cookie header is
        // sent at all.
        if (cookie.isNotEmpty()) {
            requestBuilder.addHeader("Cookie", cookie)
        }

        val request = requestBuilder.build()

        // execute() blocks, so the call runs on a new thread. The response is closed without its
        // status being checked, and any failure is only logged.
        Thread {
            try {
                val response = client.newCall(request).execute()
                response.close()
            } catch (e: Exception) {
                Log.e("MyFCMService", "Error enviando token FCM al servidor", e)
            }
        }.start()
    }
}
