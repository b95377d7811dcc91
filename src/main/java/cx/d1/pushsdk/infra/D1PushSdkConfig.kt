package cx.d1.pushsdk.infra

/**
 * baseUrl is the backend's address, e.g. "https://push.example.com"; every request path is added to it.
 */
data class D1PushSdkConfig(
    val appId: String,
    val baseUrl: String,
    val logEnabled: Boolean = false,
    val autoRegister: Boolean = true
)
