/*
 * A fun interface, so a Kotlin lambda converts to it.
 */
package cx.d1.pushsdk.infra

import com.google.firebase.messaging.RemoteMessage

fun interface InteractionListener {
    fun onMessageReceived(message: RemoteMessage)
}
