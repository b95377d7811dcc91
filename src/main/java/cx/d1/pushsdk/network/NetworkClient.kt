/*
 * post and get both go through request, which raises IOException for any status outside 2xx. An
 * IOException skips the success callback and goes to onGlobalError. Every callback, the error
 * listener included, runs on the worker thread, not the main thread.
 */
package cx.d1.pushsdk.network

import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.entity.Event

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Sends requests to config.baseUrl, one at a time and in order, on a background thread.
 */
object NetworkClient {

    /**
     * With a single thread, a slow or hanging request holds up every request queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private var onGlobalError: ((urlPath: String, json: String, error: Throwable) -> Unit)? = null

    fun setOnGlobalError(listener: (urlPath: String, json: String, error: Throwable) -> Unit) {
        onGlobalError = listener
    }

    /**
     * A single event ("/event") whose post fails is stored, so that getEvents sends it later.
     */
    fun post(urlPath: String, jsonRequest: String, success: (() -> Unit)? = null) {
        executor.execute {
            try {
                request("POST", urlPath, jsonRequest)
            } catch (e: IOException) {
                // Only the exact path "/event" is saved; a failed "/events" batch saves nothing
                // here.
                if (urlPath == "/event") {
                    D1PushSdk.d1PushSdkDatabase.eventDao()
                        .save(Event(event = gson.fromJson(jsonRequest, D1PushSdkModel::class.java)))
                }
                onGlobalError?.invoke(urlPath, jsonRequest, e)
                return@execute
            }
            success?.invoke()
        }
    }

    fun get(urlPath: String, success: (String) -> Unit) {
        executor.execute {
            val response = try {
                request("GET", urlPath, null)
            } catch (e: IOException) {
                // A GET has no body, so the error listener gets "" as json.
                onGlobalError?.invoke(urlPath, "", e)
                return@execute
            }
            success(response)
        }
    }

    private fun request(method: String, urlPath: String, body: String?): String {
        val connection = URL(D1PushSdk.config.baseUrl + urlPath).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode performs the exchange. A status such as 503 becomes an
            // IOException, so callers handle it like a lost connection.
            if (connection.responseCode !in 200..299) {
                throw IOException("$method $urlPath answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
