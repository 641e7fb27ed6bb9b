// Stand-in for Firebase Cloud Messaging's service, which needs Google Play services and Google's
// push servers. Whoever plays the push service calls these methods on the app's subclass.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
