/*
 * One payload shape for every event type. All fields default to null, and Gson leaves out nulls by
 * default, so each event carries only the fields it sets.
 */
package cx.d1.pushsdk.infra.model

data class D1PushSdkEvent(
    val pushEnabled: Boolean? = null,
    val deviceDate: Long? = null,
    val os_version: String? = null,
    val app_version: String? = null,
    val model: String? = null,
    val ct: String? = null,
    val pt: String? = null,
    val userId: String? = null,
    val userHash: String? = null,
    val hasData: Boolean? = null,
    val isPrimary: Boolean? = null,
    val data: Map<String, String>? = null,
    val message: String? = null,
    val device: String? = null,
    val event: String? = null,
    val action: String? = null,
    val deliveredAt: Long? = null,
    val openedAt: Long? = null
)
