/*
 * Holds startApp and bridgeOf, which the other tests also use to reach the running activity, its
 * WebView and the bridge. The tests here check what MainActivity sets up: the loaded URL,
 * JavaScript, the user agent and the requested permissions. They also check link routing, the
 * bridge's location status answers and its settings shortcuts.
 */
package com.eltanix.pricesmart

import android.Manifest.permission.*
import android.content.Intent
import android.location.LocationManager
import android.location.LocationManager.*
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android would and finds the WebView and bridge that it set up. */
fun startApp(): Pair<MainActivity, WebView> {
    // setup() drives the activity through create, start and resume, so onCreate has already built
    // the WebView.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // setContentView put the WebView directly under android.R.id.content, so it is child 0.
    return activity to content.getChildAt(0) as WebView
}

/** The object that the page's JavaScript reaches as `Android`. */
fun bridgeOf(webView: WebView) = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A new activity for each test, because JUnit creates a new instance per test.
     */
    private val app = startApp()
    private val activity = app.first
    private val webView = app.second
    private val bridge = bridgeOf(webView)

    @Test
    fun startOpensWebPanelWithBridgeAndAsksPermissions() {
        val loaded = shadowOf(webView).lastLoadedUrl
        println("MainActivity loaded $loaded, user agent: ${webView.settings.userAgentString}")
        assertEquals(BuildConfig.HOME_URL, loaded)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" " + BuildConfig.USER_AGENT_SUFFIX))
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        // POST_NOTIFICATIONS is expected, so this holds only when Robolectric runs at API 33 or
        // above.
        assertEquals(setOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS), asked)
    }

    @Suppress("DEPRECATION")
    @Test
    fun panelLinksStayAndOtherLinksGoToTheSystem() {
        val client = shadowOf(webView).webViewClient
        // Clearing first keeps activities started during setup from satisfying the null check
        // below.
        shadowOf(activity).clearNextStartedActivities()
        // Expects portal.example to be the allowed host, so the WebView keeps the link and nothing
        // is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/conductor/rutas.php"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Any other host returns true and starts an ACTION_VIEW intent for the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/ruta"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://maps.example/ruta", started.dataString)
    }

    @Test
    fun locationStatusForThePage() {
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // With both providers off checkGps is false; turning on the network provider alone is
        // enough to make it true.
        locationManager.setProviderEnabled(GPS_PROVIDER, false)
        locationManager.setProviderEnabled(NETWORK_PROVIDER, false)
        assertFalse(bridge.checkGps())
        locationManager.setProviderEnabled(NETWORK_PROVIDER, true)
        assertTrue(bridge.checkGps())

        // Coarse location alone is enough for checkLocationPermission.
        assertFalse(bridge.checkLocationPermission())
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        assertTrue(bridge.checkLocationPermission())

        assertFalse(bridge.isTrackingActive())
        // With coarse permission granted, tracking starts, unlike the no-permission case in
        // LocationTrackingTest.
        bridge.iniciarTracking("10", "20", "30")
        assertTrue(bridge.isTrackingActive())
    }

    @Test
    fun settingsPagesOpen() {
        bridge.openGpsSettings()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        bridge.openAppSettings()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The details screen is opened for this app's package, given as a package: URI.
        assertEquals("package:com.eltanix.pricesmart", started.dataString)
    }
}
