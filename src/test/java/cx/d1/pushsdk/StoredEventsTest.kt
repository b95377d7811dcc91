/*
 * Tests the store of failed posts. registerAndGoDown leaves exactly one stored useradd with the
 * backend down; each test then changes the backend or the network to see when the store is sent,
 * kept or left alone.
 */
package cx.d1.pushsdk

import cx.d1.pushsdk.infra.D1PushSdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class StoredEventsTest : HostBase() {

    private fun stored() = background { D1PushSdk.d1PushSdkDatabase.eventDao().getEvents().map { it.event.type } }

    private fun registerAndGoDown() {
        setup(autoRegister = true)
        // Waits for setup's update, so that no setup post is refused once the backend goes down.
        event("update")
        backend.down = true
        D1PushSdk.linkUser("user-1")
        await("the failed event stored") { stored() == listOf("useradd") }
    }

    @Test
    fun `a failed event is sent in one batch when the network comes back, then removed`() {
        registerAndGoDown()
        backend.down = false
        network(available = true)
        // The batch goes to "/events", so the useradd is looked for there, not at "/event".
        await("the batch") { backend.events("useradd", "/events").isNotEmpty() }
        await("the stored events removed") { stored().isEmpty() }
        // A second reconnect with nothing stored is expected to send no batch and only register
        // again, making three registers with setup's.
        network(available = true)
        await("registered again") { backend.events("register").size == 3 }
        Thread.sleep(300)
        assertEquals(1, backend.received.count { it.first == "/events" })
    }

    @Test
    fun `stored events stay when their batch fails`() {
        registerAndGoDown()
        network(available = true)
        await("the batch refused") { backend.refused.any { it.first == "/events" } }
        D1PushSdk.updateDevice()
        // Requests run in order, so a refused later post shows the refused batch has been handled.
        await("a later post refused") { backend.refused.any { it.second.contains("\"type\":\"update\"") } }
        assertTrue(stored().contains("useradd"))
    }

    @Test
    fun `the network watch registers the device again when online, and logs post errors while offline`() {
        setup(autoRegister = true)
        network(available = true)
        await("registered again") { backend.events("register").size == 2 }
        network(available = false)
        backend.down = true
        D1PushSdk.updateDevice()
        await("the error logged") { ShadowLog.getLogsForTag("Erro:").any { it.msg.contains("503") } }
    }

    @Test
    fun `the network watch registers no device when autoRegister is off`() {
        setup()
        network(available = true)
        // With autoRegister off, a reconnect posts no register, so the first register seen is
        // device-7's.
        D1PushSdk.registerDevice("device-7")
        assertEquals("device-7", event("register").device)
    }
}
