// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Firebase's servers can't be reached here, so
// this class makes the push token itself and keeps it for the life of the process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * A new token in every process; Firebase keeps its token across restarts.
     */
    private val storedToken = UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Task(storedToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
