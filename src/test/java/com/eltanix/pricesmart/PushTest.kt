/*
 * Tests push handling against the stub Firebase classes. Token tests start the app, call
 * syncFcmToken through the bridge and read the POST that arrives at LocalPortal. Message tests
 * call onMessageReceived directly on a MyFirebaseMessagingService from Robolectric and inspect the
 * shadow NotificationManager for what it posted.
 */
package com.eltanix.pricesmart

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.os.Looper
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @get:Rule
    val portal = LocalPortal()

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * setupService creates the service, so onMessageReceived can be called on it at once.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    /**
     * Every message built here has body "Hola" and the given title and data pairs.
     */
    private fun message(title: String, vararg data: Pair<String, String>) =
        RemoteMessage(mapOf(*data), RemoteMessage.Notification(title, "Hola"))

    /**
     * Idling runs whatever the sync queued on the main looper before the test waits for the POST.
     */
    private fun syncToken() {
        bridgeOf(startApp().second).syncFcmToken()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tokenGoesToWebPanelWithSessionCookie() {
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "PHPSESSID=conductor7")
        syncToken()

        val post = portal.takePost()!!
        assertEquals("/conductor/save_fcm_token.php", post.path)
        // The stub token stays the same for the whole process, so the test can compute the
        // expected body.
        assertEquals("fcm_token=${FirebaseMessaging.getInstance().token.result}", post.body.readUtf8())
        assertEquals("PHPSESSID=conductor7", post.getHeader("Cookie"))
    }

    @Test
    fun tokenGoesWithoutCookieWhenThereIsNoSession() {
        syncToken()
        // No cookie is set, so the POST must carry no Cookie header.
        assertNull(portal.takePost()!!.getHeader("Cookie"))
    }

    @Test
    fun eachNotificationOpensItsOwnMessage() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        service.onMessageReceived(message("Ruta 41", "type" to "tracking_warning", "servicio" to "41"))
        // Without the pause, both could get the same id, and the second notification would replace
        // the first.
        Thread.sleep(2) // the notification id is the millisecond clock
        service.onMessageReceived(message("Ruta 42", "type" to "aviso", "servicio" to "42"))

        // The map is keyed by title, so two notifications with the same title would collapse into
        // one entry.
        val posted = shadowOf(notifications).allNotifications.associateBy { shadowOf(it).contentTitle.toString() }
        assertEquals(setOf("Ruta 41", "Ruta 42"), posted.keys)
        // Type tracking_warning goes to the tracking_alerts channel; another type, here aviso,
        // goes to general_notifications.
        assertEquals("tracking_alerts", posted.getValue("Ruta 41").channelId)
        assertEquals("general_notifications", posted.getValue("Ruta 42").channelId)
        for ((title, notification) in posted) {
            assertEquals("Hola", shadowOf(notification).contentText)
            val opened = shadowOf(notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            // The servicio value travels into the opening intent, so "Ruta 41" expects the extra
            // "41".
            assertEquals(title.removePrefix("Ruta "), opened.getStringExtra("servicio"))
        }
        assertNotNull(notifications.getNotificationChannel("tracking_alerts"))
    }

    @Test
    fun dataOnlyMessageShowsFixedText() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // A data-only message has a null notification, so the fixed title and text are shown.
        service.onMessageReceived(RemoteMessage(mapOf("servicio" to "43")))

        val shown = shadowOf(shadowOf(notifications).allNotifications.single())
        assertEquals("PriceSmart", shown.contentTitle)
        assertEquals("Tienes una notificación.", shown.contentText)
    }

    @Test
    fun nothingShownWithoutNotificationPermission() {
        // POST_NOTIFICATIONS is not granted, so nothing may be posted.
        service.onMessageReceived(message("Ruta 44"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun newTokenIsLogged() {
        service.onNewToken("token-nuevo")
        // The new token must appear in a log line under the tag MyFCMService.
        assertTrue(ShadowLog.getLogsForTag("MyFCMService").any { it.msg.contains("token-nuevo") })
    }
}
