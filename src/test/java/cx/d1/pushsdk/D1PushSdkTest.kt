/*
 * Checks each public D1PushSdk call through the events the backend recorded, not through the SDK's
 * state. event() waits for the first body of a type and decodes it. events() does not wait, so
 * tests that need several events of one type first await a count.
 */
package cx.d1.pushsdk

import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import cx.d1.pushsdk.helper.RequirementResult
import cx.d1.pushsdk.infra.D1PushSdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class D1PushSdkTest : HostBase() {

    @Test
    fun `setup on a new device registers it, sends its token, updates it and saves the categories`() {
        setup(autoRegister = true)
        // Setup alone is expected to post register, pushtoken and update, with the ANDROID_ID set
        // in HostBase as the device.
        assertEquals("android-id-1", event("register").device)
        assertEquals(true, event("pushtoken").payload?.pushEnabled)
        assertEquals("android-id-1", event("update").device)
        await("categories") { background { D1PushSdk.getCategoriesFromDatabase() } != null }
        // The file's items "news" and " sports" are expected back trimmed and joined as
        // "news,sports", and its version "3" is expected to be parsed to 3L.
        background { D1PushSdk.getCategoriesFromDatabase() }!!.run {
            assertEquals(3L to "news,sports", version to items)
        }
        assertEquals(RequirementResult.SUCCESS, D1PushSdk.checkRequirements(context))
    }

    @Test
    fun `registerDevice stores the trimmed id, and a stored id wins`() {
        setup()
        D1PushSdk.registerDevice(" device-7 ")
        // Once an id is stored, this one is expected to be ignored, so both registers carry
        // device-7.
        D1PushSdk.registerDevice("other")
        // events() doesn't wait, so both posts are awaited first.
        await("two registers") { backend.events("register").size == 2 }
        assertEquals(
            listOf("device-7", "device-7"),
            events("register").map { it.device }
        )
    }

    @Test
    fun `a blank device id throws`() {
        setup()
        assertThrows(D1PushSdkInvalidDeviceIdException::class.java) { D1PushSdk.registerDevice("  ") }
    }

    @Test
    fun `updateDevice registers a new device, and updates a registered one`() {
        setup()
        // The first call finds no registered device and is expected to post register; the second
        // is expected to post update.
        D1PushSdk.updateDevice()
        assertEquals("android-id-1", event("register").device)
        D1PushSdk.updateDevice()
        assertEquals("android-id-1", event("update").device)
    }

    @Test
    fun `fetchToken sends the push token and hands it back, and getToken keeps it`() {
        setup()
        D1PushSdk.registerDevice()
        var fetched: String? = null
        D1PushSdk.fetchToken { fetched = it }
        // Checked at once. This relies on the token Task being complete when made, so the callback
        // has already run.
        assertNotNull(fetched)
        assertEquals(fetched to true, event("pushtoken").payload?.run { pt to pushEnabled })
        var kept: String? = null
        D1PushSdk.getToken { kept = it }
        assertEquals(fetched, kept)
    }

    @Test
    fun `registerPushToken sends the given token, disableNotification an empty one`() {
        setup()
        D1PushSdk.registerDevice()
        D1PushSdk.registerPushToken("token-1", "user-1", "hash-1")
        D1PushSdk.disableNotification("user-1", "hash-1")
        await("two pushtokens") { backend.events("pushtoken").size == 2 }
        // disableNotification is expected to send an empty token with pushEnabled false, keeping
        // the user and the hash.
        assertEquals(
            listOf(listOf("token-1", true, "user-1", "hash-1"), listOf("", false, "user-1", "hash-1")),
            events("pushtoken").map { it.payload!!.run { listOf(pt, pushEnabled, userId, userHash) } }
        )
    }

    @Test
    fun `linkUser, unlinkUser and cleanLinksUser send useradd, userdel and userclean`() {
        setup()
        D1PushSdk.registerDevice()
        D1PushSdk.linkUser("user-1", "hash-1", mapOf("plan" to "gold"))
        D1PushSdk.unlinkUser("user-1")
        D1PushSdk.cleanLinksUser("user-1")
        assertEquals(mapOf("plan" to "gold"), event("useradd").payload?.data)
        assertEquals("user-1", event("userdel").payload?.userId)
        assertEquals("user-1", event("userclean").payload?.userId)
    }

    @Test
    fun `a D1 message is told by its _d1_mid`() {
        assertTrue(D1PushSdk.isD1Message(push("_d1_mid" to "m-1")))
        assertEquals("m-1", D1PushSdk.getD1MessageId(push("_d1_mid" to "m-1")))
        assertFalse(D1PushSdk.isD1Message(push("kind" to "chat")))
        // A push without _d1_mid is expected to give "" as its id, not null.
        assertEquals("", D1PushSdk.getD1MessageId(push("kind" to "chat")))
    }
}
