/*
 * Tests what a push does to the saved categories and where the push is routed. Each test starts
 * settled: version 3 is saved, setup's requests are answered, and the file is already at version
 * 5, so any later fetch would change the table.
 */
package cx.d1.pushsdk

import cx.d1.pushsdk.infra.D1PushSdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class MessagingServiceTest : HostBase() {

    private val service = Robolectric.buildService(D1PushSdkMessagingService::class.java).create().get()

    private fun categories() = background { D1PushSdk.d1PushSdkDatabase.categoryDao().getCategory().map { it.version to it.items } }

    @Before
    fun setupWithCategories() {
        setup()
        await("categories saved") { categories() == listOf(3L to "news,sports") }
        // Requests go out in order, so once this register is received setup's fetches are all answered.
        D1PushSdk.registerDevice()
        event("register")
        // Written after the first fetch has settled, so only a fetch started by a push can return
        // version 5.
        categoriesFile.writeText("""{"version":"5","items":["weather"]}""")
    }

    @Test
    fun `a D1 push with a newer categories version fetches that version and replaces the categories, once fetched`() {
        // The backend goes down first, so the refresh's fetch is refused and the old row must
        // survive.
        backend.down = true
        service.onMessageReceived(push("_d1_mid" to "m-1", "_d1_categories_version" to "5"))
        await("the fetch refused") { backend.refused.any { it.first.startsWith("/categories") } }
        assertEquals(listOf(3L to "news,sports"), categories())
        backend.down = false
        // The same version is expected to be fetched again, since the refused fetch saved nothing.
        service.onMessageReceived(push("_d1_mid" to "m-2", "_d1_categories_version" to "5"))
        await("new categories") { categories() == listOf(5L to "weather") }
        assertTrue(backend.received.any { it.first == "/categories?version=5" })
    }

    @Test
    fun `a D1 push with the same or no version, or a second setup, keeps the categories`() {
        // Version 3 equals the stored version and the second push has no version; neither is
        // expected to fetch.
        service.onMessageReceived(push("_d1_mid" to "m-1", "_d1_categories_version" to "3"))
        service.onMessageReceived(push("_d1_mid" to "m-2"))
        setup()
        await("both reported") { backend.events("notify").size == 2 }
        // Gives any stray fetch time to change the table before the test asserts that it didn't.
        Thread.sleep(300)
        assertEquals(listOf(3L to "news,sports"), categories())
    }

    @Test
    fun `a D1 push is reported delivered and goes to the interaction listener, any other to the sdk listener`() {
        val interactions = mutableListOf<String>()
        val others = mutableListOf<String?>()
        D1PushSdk.setOnInteraction { interactions.add(D1PushSdk.getD1MessageId(it)) }
        D1PushSdk.setOnSdkIntegration { others.add(it.toIntent().getStringExtra("kind")) }
        service.onMessageReceived(push("_d1_mid" to "m-1"))
        service.onMessageReceived(push("kind" to "chat"))
        assertEquals("m-1" to "delivered", event("notify").payload?.run { message to event })
        assertEquals(listOf("m-1"), interactions)
        // Each push is expected to reach only its own listener.
        assertEquals(listOf("chat"), others)
    }
}
