package cx.d1.pushsdk.data.model

/**
 * The backend's answer to GET /categories, e.g. {"version":"3","items":["a","b"]}.
 */
data class Categories(
    val version: String?,
    val items: List<String>
)
