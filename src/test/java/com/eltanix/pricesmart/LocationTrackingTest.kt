/*
 * Robolectric tests of the tracking path from the page bridge through LocationService to
 * LocalPortal. Each test gets a fresh activity, bridge and shadow LocationManager from the field
 * initializers. Robolectric only records a startService intent, so the second test builds the
 * service from that intent itself. It then feeds fixes and reads each POST from the portal.
 * Stopping and destroying must happen before the last fix, which proves the listener is gone.
 */
package com.eltanix.pricesmart

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.CookieManager
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {

    @get:Rule
    val portal = LocalPortal()

    /**
     * JUnit builds a new instance per test, so every test starts a new MainActivity.
     */
    private val app = startApp()
    private val activity = app.first
    private val bridge = bridgeOf(app.second)
    private val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))

    /** A GPS fix at the given second: Robolectric drops fixes that come faster than the service asked. */
    private fun fix(lat: Double, lng: Double, second: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        // Tests use 60, 120 and 180 seconds, well past MIN_TIME_MS of 10 seconds, so no fix is
        // dropped for coming too soon.
        elapsedRealtimeNanos = second * 1_000_000_000
    }

    @Test
    fun withoutLocationPermissionOnlyAToast() {
        bridge.iniciarTracking("10", "20", "30")
        // Idling runs main-looper work, such as showing the toast, before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Debes conceder permiso de ubicación a la app antes de iniciar la ruta.", ShadowToast.getTextOfLatestToast())
        // With no permission granted, no service start is recorded.
        assertNull(shadowOf(activity).nextStartedService)
        assertFalse(bridge.isTrackingActive())
    }

    @Test
    fun trackingPostsEachFixUntilStopped() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "PHPSESSID=ruta1")

        bridge.iniciarTracking("10", "20", "30")
        assertTrue(bridge.isTrackingActive())
        val started = shadowOf(activity).nextStartedService
        assertEquals(LocationService::class.java.name, started.component!!.className)
        // startCommand(0, 1) runs onStartCommand with the recorded intent, so the service receives
        // IDs 10, 20 and 30.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        for ((i, point) in listOf(-12.046 to -77.043, -12.047 to -77.044).withIndex()) {
            // i = 0 gives second 60 and i = 1 gives second 120.
            locationManager.simulateLocation(fix(point.first, point.second, 60L * (i + 1)))
            shadowOf(Looper.getMainLooper()).idle()
            // The POST runs on a background thread, so takePost waits up to 10 seconds for it.
            val post = portal.takePost()!!
            assertEquals("/conductor/registrar_gps.php", post.path)
            // The expected body follows the add order in sendLocation; -12.046 prints as
            // "-12.046".
            val form = "servicio_ruta_id=10&bus_id=20&conductor_id=30&lat=${point.first}&lng=${point.second}"
            assertEquals(form, post.body.readUtf8())
            assertEquals("PHPSESSID=ruta1", post.getHeader("Cookie"))
        }

        bridge.detenerTracking()
        assertFalse(bridge.isTrackingActive())
        assertEquals(LocationService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // destroy calls onDestroy, which removes the listener, so the fix at second 180 reaches
        // nothing.
        service.destroy()
        locationManager.simulateLocation(fix(-12.048, -77.045, 180))
        shadowOf(Looper.getMainLooper()).idle()
        // A 2-second wait that ends in null means no POST was made.
        assertNull(portal.takePost(2))
    }
}
