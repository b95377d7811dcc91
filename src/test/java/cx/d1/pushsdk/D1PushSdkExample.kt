/*
 * Runs the SDK's public calls once each and prints what happens instead of asserting, so it fails
 * only if an await times out or a call throws. Its phases rely on order: each one awaits what the
 * backend has received before the next changes the backend or the network.
 */
package cx.d1.pushsdk

import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkConfig

import org.junit.Test
import org.robolectric.Robolectric

/**
 * The example: an app on a new device (HostBase plays the device and starts the backend stand-in) that
 * calls each public job of D1PushSdk once. Run it with: mvn -B test -Dtest=D1PushSdkExample
 */
class D1PushSdkExample : HostBase() {

    @Test
    fun run() {
        println("checkRequirements before setup: ${D1PushSdk.checkRequirements(context)}")
        D1PushSdk.setup(context, D1PushSdkConfig(appId = "example-app", baseUrl = backend.baseUrl, autoRegister = true))
        println("checkRequirements after setup: ${D1PushSdk.checkRequirements(context)}")
        // The categories fetch runs on NetworkClient's thread, so this polls until a row appears.
        await("the categories") { background { D1PushSdk.getCategoriesFromDatabase() } != null }
        println("categories saved at setup: ${background { D1PushSdk.getCategoriesFromDatabase() }}")
        D1PushSdk.setOnInteraction { println("interaction listener got D1 push ${D1PushSdk.getD1MessageId(it)}") }
        D1PushSdk.setOnSdkIntegration { println("sdk listener got push ${it.toIntent().getStringExtra("chat")}") }

        D1PushSdk.registerDevice()
        D1PushSdk.updateDevice()
        D1PushSdk.getToken { println("push token: $it") }
        D1PushSdk.registerPushToken()
        D1PushSdk.registerPushToken("token-from-app", "user-1", "hash-1")
        D1PushSdk.disableNotification("user-1", "hash-1")
        D1PushSdk.linkUser("user-1", "hash-1", mapOf("plan" to "gold"))
        D1PushSdk.unlinkUser("user-1")
        D1PushSdk.cleanLinksUser("user-1")
        // Waits for userclean, the last call's event. Requests run in order, so all earlier posts
        // are answered before the backend goes down.
        event("userclean")

        println("-- the backend goes down; the event is stored, and sent in a batch when the network comes back")
        backend.down = true
        D1PushSdk.linkUser("user-2")
        await("the stored event") { background { D1PushSdk.d1PushSdkDatabase.eventDao().getEvents() }.isNotEmpty() }
        backend.down = false
        // Calls the network callbacks registered with ConnectivityManager; the await below expects
        // this to send the stored event to "/events".
        network(available = true)
        await("the batch") { backend.received.any { it.first == "/events" } }

        println("-- a D1 push with categories version 5, and a push of the app's own")
        // Backend reads this file on each request, so the next categories fetch returns version 5.
        categoriesFile.writeText("""{"version":"5","items":["news","sports","weather"]}""")
        val service = Robolectric.buildService(D1PushSdkMessagingService::class.java).create().get()
        // _d1_mid marks a D1 push; version 5 is above the saved 3, so the await below expects a
        // new fetch.
        service.onMessageReceived(push("_d1_mid" to "message-1", "_d1_categories_version" to "5"))
        // No _d1_mid, so this push goes to the sdk listener set above, which prints "hello".
        service.onMessageReceived(push("chat" to "hello"))
        event("notify")
        await("the new categories") { background { D1PushSdk.getCategoriesFromDatabase() }?.version == 5L }

        println("backend received:")
        // Prints each body's event types; a batch lists every type it carries.
        backend.received.forEach { (path, body) ->
            println("  $path " + Regex("\"type\":\"(\\w+)\"").findAll(body).map { it.groupValues[1] }.toList())
        }
        println("Room categories: ${background { D1PushSdk.d1PushSdkDatabase.categoryDao().getCategory() }}")
        println("Room stored events: ${background { D1PushSdk.d1PushSdkDatabase.eventDao().getEvents() }.size}")
    }
}
