// A stand-in for the app's back end, which can't be had here: a small JDK HTTP server on
// 127.0.0.1 that answers what com.veltaria.retrofit.ApiCallsRef asks, from stubs/data.json.
// Sign-in is a plain stand-in: any non-empty email and password get a new token.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

object BackendStub {
    /** The port of the app's base_url setting. */
    const val PORT = 8089

    /** Starts the server once a JVM; a second call finds the port taken and leaves it be. */
    fun start(dataFile: File = File("stubs/data.json")) {
        val data = Gson().fromJson(dataFile.readText(), JsonObject::class.java)
        val server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        } catch (e: BindException) {
            return
        }
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/').split('/')
            val body = when {
                path == listOf("countries") -> data.get("countries")
                path.size == 2 && path[0] == "products" ->
                    data.getAsJsonObject("products").get(path[1]) ?: JsonObject().apply { add("products", JsonArray()) }
                path.size == 2 && path[0] in listOf("promotions", "fastrecharges") ->
                    data.getAsJsonObject(path[0]).get(path[1]) ?: JsonArray()
                path == listOf("signin") && exchange.requestMethod == "POST" -> signIn(exchange)
                else -> null
            }
            reply(exchange, body?.toString())
        }
        server.start()
    }

    private fun signIn(exchange: HttpExchange): JsonObject? {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').associate {
            val pair = it.split('=', limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        if (form["email"].isNullOrBlank() || form["password"].isNullOrBlank()) return null
        return JsonObject().apply { addProperty("token", UUID.randomUUID().toString()) }
    }

    private fun reply(exchange: HttpExchange, json: String?) {
        val bytes = (json ?: "{\"error\":\"not found\"}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (json == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
