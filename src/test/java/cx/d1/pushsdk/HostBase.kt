/*
 * Each test gets a new Backend and a new categories file, while the SDK object carries over from
 * test to test. The helpers bridge the SDK's background threads: background runs a blocking call
 * on a fresh thread, await polls a condition, and event and events decode what Backend recorded.
 */
package cx.d1.pushsdk

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings

import com.google.firebase.messaging.RemoteMessage

import cx.d1.pushsdk.backend.Backend
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkConfig
import cx.d1.pushsdk.infra.model.D1PushSdkModel

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

import java.io.File
import java.util.concurrent.Executors

/**
 * Plays the app and the device: ANDROID_ID set, Play services installed, the backend stand-in running.
 * D1PushSdk lives as long as the JVM, so each test starts from empty tables.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostBase {

    val context: Context = RuntimeEnvironment.getApplication()

    /**
     * JUnit makes a new instance, and so a new temp file, for each test. Backend serves this file,
     * so tests change the categories by rewriting it.
     */
    val categoriesFile: File = File.createTempFile("categories", ".json").apply { deleteOnExit() }

    lateinit var backend: Backend

    @Before
    fun startHost() {
        ShadowLog.stream = System.out
        // Version "3" with " sports" padded, so tests can see the saved items trimmed to
        // "news,sports".
        categoriesFile.writeText("""{"version":"3","items":["news"," sports"]}""")
        backend = Backend(categoriesFile)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        // Makes GoogleApiAvailability report SUCCESS; RequirementsTest removes the package again.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        D1PushSdk.applicationContext = context
        // Room refuses queries on the main thread by default, and Robolectric runs tests on that
        // thread, so the wipe goes through background.
        background { D1PushSdk.d1PushSdkDatabase.run { clearAllTables() } }
    }

    @After
    fun stopHost() = backend.stop()

    fun setup(autoRegister: Boolean = false) =
        D1PushSdk.setup(context, D1PushSdkConfig("app-1", backend.baseUrl, true, autoRegister))

    /**
     * Blocks until block finishes on a new thread; a failure comes back wrapped in
     * ExecutionException.
     */
    fun <T> background(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    fun await(what: String, condition: () -> Boolean) {
        // Gives up after 10 s and lists everything Backend received, to show what was missing.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; backend got ${backend.received}" }
            Thread.sleep(20)
        }
    }

    /** The events of this type posted to /event, read. */
    fun events(type: String) = backend.events(type).map { gson.fromJson(it, D1PushSdkModel::class.java) }

    /** Waits for the first event of this type posted to /event, and reads it. */
    fun event(type: String): D1PushSdkModel {
        await(type) { backend.events(type).isNotEmpty() }
        return events(type).first()
    }

    fun push(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    fun network(available: Boolean) {
        val network = ShadowNetwork.newInstance(1)
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls every callback registered with ConnectivityManager directly; no real connectivity
        // changes.
        shadowOf(manager).networkCallbacks.forEach { if (available) it.onAvailable(network) else it.onLost(network) }
    }
}
