// Stand-in for Firebase Cloud Messaging's message: made by whoever plays the push service.
package com.google.firebase.messaging

/**
 * The real class is constructed from a Bundle, not a map.
 */
class RemoteMessage(
    val data: Map<String, String>,
    /** Null for a data-only message. */
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
