// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push, holding its data as a Bundle.
package com.google.firebase.messaging

import android.content.Intent
import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    fun toIntent(): Intent = Intent().putExtras(bundle)
}
