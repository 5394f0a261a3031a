// Stand-in for the app's REST backend (the server behind api/ApiService): an in-memory HTTP server on 127.0.0.1, base URL http://127.0.0.1:<port>/api/.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One part of a multipart body; a part without a file name is a text field. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** A parsed request: path segments after the prefix, query, text fields (form, multipart or JSON), files. */
class Req(
    val method: String,
    val segments: List<String>,
    val query: Map<String, List<String>>,
    val fields: Map<String, List<String>>,
    val files: List<Part>,
    val json: JsonObject?,
    val authorization: String?,
    val root: String
) {
    val apiBase: String get() = root + "api/"

    fun q(name: String): String? = query[name]?.firstOrNull()

    /** A text field from a form or multipart body, else a top-level JSON primitive; blank counts as missing. */
    fun f(name: String): String? {
        val v = fields[name]?.firstOrNull() ?: json?.get(name)?.let { if (it.isJsonPrimitive) it.asString else null }
        return v?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun filesNamed(name: String): List<Part> = files.filter { it.name == name }
}

class Reply(val code: Int, val contentType: String, val body: ByteArray, val location: String? = null)

internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

internal fun jsonReply(o: JsonElement) = Reply(200, "application/json; charset=utf-8", gson.toJson(o).toByteArray())

internal fun htmlReply(title: String, body: String, code: Int = 200) = Reply(
    code, "text/html; charset=utf-8",
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>${esc(title)}</title></head><body><h2>${esc(title)}</h2>$body</body></html>".toByteArray()
)

internal fun redirect(url: String) = Reply(302, "text/plain", ByteArray(0), url)

internal fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/** The app's envelope: success carries `response`, failure only `message` (plus any extra keys). */
internal fun ok(response: Any?, message: String = "Success"): Reply {
    val o = JsonObject()
    o.addProperty("status", true)
    o.addProperty("message", message)
    o.add("response", toJson(response))
    return jsonReply(o)
}

internal fun fail(message: String, extra: JsonObject? = null): Reply {
    val o = JsonObject()
    o.addProperty("status", false)
    o.addProperty("message", message)
    extra?.entrySet()?.forEach { o.add(it.key, it.value) }
    return jsonReply(o)
}

internal fun logoutReply(): Reply {
    val o = JsonObject()
    o.addProperty("status", false)
    o.addProperty("logout", "true")
    o.addProperty("message", "Unauthenticated, please log in again")
    return jsonReply(o)
}

internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> com.google.gson.JsonPrimitive(v)
    is Number -> com.google.gson.JsonPrimitive(v)
    is Boolean -> com.google.gson.JsonPrimitive(v)
    is List<*> -> com.google.gson.JsonArray().also { a -> v.forEach { a.add(toJson(it)) } }
    else -> com.google.gson.JsonPrimitive(v.toString())
}

/** Builds a JSON object, leaving out null values (the app's non-null model fields must never get a JSON null). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) if (v != null) o.add(k, toJson(v))
    return o
}

internal fun parseQuery(raw: String?): Map<String, List<String>> {
    val out = LinkedHashMap<String, MutableList<String>>()
    if (raw.isNullOrEmpty()) return out
    for (pair in raw.split("&")) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
        val v = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        out.getOrPut(k) { ArrayList() }.add(v)
    }
    return out
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    var i = from
    outer@ while (i <= data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) { i++; continue@outer }
        return i
    }
    return -1
}

private fun headerParam(header: String, name: String): String? {
    val m = Regex("(?i)(?:^|;)\\s*" + Regex.escape(name) + "\\s*=\\s*(\"([^\"]*)\"|[^;]*)").find(header) ?: return null
    return m.groups[2]?.value ?: m.groups[1]?.value?.trim()
}

/** Splits a multipart/form-data body into parts. */
internal fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
    val boundary = headerParam(contentType, "boundary") ?: return emptyList()
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = ArrayList<Part>()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        var start = pos + delimiter.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        if (start + 1 < body.size && body[start] == '\r'.code.toByte()) start += 2
        val next = indexOf(body, delimiter, start)
        if (next < 0) break
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        if (headerEnd < 0 || headerEnd > next) { pos = next; continue }
        val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
        var end = next
        if (end >= 2 && body[end - 2] == '\r'.code.toByte() && body[end - 1] == '\n'.code.toByte()) end -= 2
        val data = body.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, end))
        var disposition = ""
        var type: String? = null
        for (h in headers) {
            val c = h.indexOf(':')
            if (c < 0) continue
            when (h.substring(0, c).trim().lowercase()) {
                "content-disposition" -> disposition = h.substring(c + 1)
                "content-type" -> type = h.substring(c + 1).trim()
            }
        }
        val name = headerParam(disposition, "name")
        if (name != null) parts.add(Part(name, headerParam(disposition, "filename"), type, data))
        pos = next
    }
    return parts
}

/**
 * The server. [start] binds 127.0.0.1 on the given port (0 = any free port) and returns the bound
 * port; [stop] shuts it down. State lives in memory for the server's life.
 */
class BackendServer {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val store = Store()
    private val api = Api(store)

    @Synchronized
    fun start(port: Int): Int {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
        s.createContext("/") { ex -> handle(ex) }
        val p = Executors.newFixedThreadPool(4)
        s.executor = p
        s.start()
        server = s
        pool = p
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            dispatch(ex)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, "application/json", gson.toJson(obj("status" to false, "message" to "Server error: ${e.message}")).toByteArray())
        }
        if (reply.location != null) ex.responseHeaders.add("Location", reply.location)
        ex.responseHeaders.add("Content-Type", reply.contentType)
        val head = ex.requestMethod.equals("HEAD", true)
        ex.sendResponseHeaders(reply.code, if (head || reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (!head && reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val body = ex.requestBody.use { it.readBytes() }
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server?.address?.port}"
        val root = "http://$host/"
        val segments = ex.requestURI.rawPath.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val fields = LinkedHashMap<String, MutableList<String>>()
        val files = ArrayList<Part>()
        var json: JsonObject? = null
        when {
            contentType.startsWith("multipart/", true) -> for (p in parseMultipart(body, contentType)) {
                if (p.fileName != null) files.add(p) else fields.getOrPut(p.name) { ArrayList() }.add(p.text)
            }
            contentType.startsWith("application/x-www-form-urlencoded", true) ->
                parseQuery(String(body, Charsets.UTF_8)).forEach { (k, v) -> fields.getOrPut(k) { ArrayList() }.addAll(v) }
            body.isNotEmpty() -> json = try {
                JsonParser.parseString(String(body, Charsets.UTF_8)).let { if (it.isJsonObject) it.asJsonObject else null }
            } catch (e: Exception) { null }
        }
        val isApi = segments.firstOrNull() == "api"
        val req = Req(
            ex.requestMethod.uppercase(), if (isApi) segments.drop(1) else segments, parseQuery(ex.requestURI.rawQuery),
            fields, files, json, ex.requestHeaders.getFirst("Authorization"), root
        )
        synchronized(store) {
            return if (isApi) api.route(req) else api.page(req)
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 0
    val bound = BackendServer().start(port)
    println("Backend stand-in listening on http://127.0.0.1:$bound/api/")
}
