/*
 * Splits each push between D1PushSdk's own handling and the app's listeners. Both listener fields
 * are read when a push arrives, so a listener set later sees only later pushes.
 */
package cx.d1.pushsdk

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkEventTypeEnum

/**
 * Firebase hands each push to this service. A D1 push refreshes the categories when it carries a newer
 * version, is reported as delivered and goes to the interaction listener; any other push goes to the
 * listener set with setOnSdkIntegration.
 */
class D1PushSdkMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (D1PushSdk.isD1Message(message)) {
            // A missing or non-numeric version, e.g. "v5", reaches
            // getCategoriesWhenReceiveNotification as null.
            D1PushSdk.getCategoriesWhenReceiveNotification(
                message.toIntent().extras?.getString("_d1_categories_version")?.toLongOrNull()
            )
            D1PushSdk.sendNotifyEvent(D1PushSdkEventTypeEnum.DELIVERED, message, null)
            D1PushSdk.interactionListener?.onMessageReceived(message)
        } else {
            // With no sdk listener set, a push that is not from D1 is dropped.
            D1PushSdk.sdkListener?.onMessageReceived(message)
        }
    }
}
