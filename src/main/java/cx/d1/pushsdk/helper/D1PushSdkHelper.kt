/*
 * PUSH_ENABLED and APP_VERSION query D1PushSdk.applicationContext on every read, so it must be set
 * before either is read; OS_VERSION and MODEL are read once from Build.
 */
package cx.d1.pushsdk.helper

import android.app.NotificationManager
import android.content.Context
import android.os.Build

import com.google.gson.Gson

import cx.d1.pushsdk.infra.D1PushSdk

const val PLATFORM = "android"

val PUSH_ENABLED: Boolean
    get() = (D1PushSdk.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .areNotificationsEnabled()

val OS_VERSION: String = Build.VERSION.RELEASE

val MODEL: String = Build.MODEL

val APP_VERSION: String?
    get() = D1PushSdk.applicationContext.run { packageManager.getPackageInfo(packageName, 0).versionName }

val gson = Gson()
