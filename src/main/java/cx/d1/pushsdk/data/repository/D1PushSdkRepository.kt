/*
 * Fetches one categories version and parses it with the shared Gson on NetworkClient's thread; a
 * failed request never calls success.
 */
package cx.d1.pushsdk.data.repository

import cx.d1.pushsdk.data.model.Categories
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.network.NetworkClient

class D1PushSdkRepository {

    fun getCategories(version: Long, success: (Categories) -> Unit) {
        NetworkClient.get("/categories?version=$version") { json ->
            success(gson.fromJson(json, Categories::class.java))
        }
    }
}
