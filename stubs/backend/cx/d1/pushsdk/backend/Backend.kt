// Stand-in for the SDK's backend, on the JDK's HTTP server at a free local port: records and prints each
// POST to /event and /events, and records and serves GET /categories from a JSON file read afresh on each
// request.
package cx.d1.pushsdk.backend

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Backend(private val categoriesFile: File) {

    /** Each POST received, as its path and body, and each GET of the categories, as its path and query. */
    val received: MutableList<Pair<String, String>> = CopyOnWriteArrayList()

    /** Each request answered 503 while the backend was down. */
    val refused: MutableList<Pair<String, String>> = CopyOnWriteArrayList()

    /** While true, every request is answered 503 and kept in refused. */
    @Volatile
    var down = false

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val (status, answer) = when {
                exchange.requestMethod == "POST" && path in setOf("/event", "/events") -> {
                    val body = exchange.requestBody.bufferedReader().readText()
                    println("backend: POST $path ${if (down) "refused (down): " else ""}$body")
                    (if (down) refused else received).add(path to body)
                    if (down) 503 to "" else 200 to "{}"
                }
                exchange.requestMethod == "GET" && path == "/categories" -> {
                    (if (down) refused else received).add(exchange.requestURI.toString() to "")
                    if (down) 503 to "" else 200 to categoriesFile.readText()
                }
                else -> 404 to ""
            }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The bodies received at path whose type is type. */
    fun events(type: String, path: String = "/event") =
        received.filter { it.first == path && it.second.contains("\"type\":\"$type\"") }.map { it.second }

    fun stop() = server.stop(0)
}
