/*
 * The event envelope: type names the event, e.g. "register", and payload holds its details.
 */
package cx.d1.pushsdk.infra.model

data class D1PushSdkModel(
    val id: String? = null,
    val device: String? = null,
    val list: String? = null,
    val app: String? = null,
    val platform: String? = null,
    val type: String? = null,
    val payload: D1PushSdkEvent? = null
)
