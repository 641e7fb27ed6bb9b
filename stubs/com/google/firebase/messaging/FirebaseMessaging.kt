// Stand-in for Firebase Cloud Messaging's client: it makes its own random push token, the same for
// the life of the process, instead of asking Google's push servers for one.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * Already complete here; the real getToken() task completes later, asynchronously.
     */
    val token: Task<String>
        get() = Tasks.forResult(TOKEN)

    companion object {
        private val TOKEN = UUID.randomUUID().toString()
        private val INSTANCE = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = INSTANCE
    }
}
