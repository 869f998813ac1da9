// Stand-in for the servers this machine does not have: the device-login API, the PPP asset API and
// the media origin, as one HTTP server on 127.0.0.1. Every API path is matched by its end, so a
// base URL with a path prefix (for example <baseUrl>/dev for the development profile) reaches it too.
//   POST /auth/device/code    -> verificationUri, verificationUriQr, userCode, deviceCode, interval
//   POST /auth/device/token   -> 400 while pending, then 200 {"fbCustomToken": ...} once approved
//   GET  /activate[?code=&name=] -> the approval form, or approves the user code for that name
//   GET  /ppp/assets          -> <dataDir>/ppp-assets.json
//   GET  /media/...           -> files under mediaDir (live.mpd gets a current availabilityStartTime)
// "{server}" in served data becomes baseUrl. Each served request is printed and kept in requestLog,
// with the name from a bearer token, if one came.
package com.dalvivel.localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LocalServer(
    port: Int = 0,
    private val dataDir: File = File("stubs/data"),
    private val mediaDir: File = File("stubs/media")
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private class Login(val userCode: String) {
        @Volatile var name: String? = null
    }
    private val logins = ConcurrentHashMap<String, Login>()

    /**
     * The live manifest's availabilityStartTime: 10 s before the server started, so segments are
     * there at once; moved on when a live manifest is asked for after its 30 s of media are near
     * their end.
     */
    @Volatile private var liveStartMs = Instant.now().toEpochMilli() - 10_000

    /** "METHOD /path?query -> status", one entry per served request. */
    val requestLog: MutableList<String> = CopyOnWriteArrayList()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): LocalServer = apply { server.start() }

    fun stop() = server.stop(0)

    /**
     * What the person does at the verification URL: approves userCode as the user name.
     * Returns false for an unknown code.
     */
    fun approve(userCode: String, name: String): Boolean {
        val login = logins.values.firstOrNull { it.userCode.equals(userCode, true) } ?: return false
        login.name = name
        return true
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val post = exchange.requestMethod == "POST"
        val (status, body) = when {
            post && path.endsWith("/auth/device/code") -> {
                val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ".random() }.joinToString("").chunked(4).joinToString("-")
                val deviceCode = UUID.randomUUID().toString()
                logins[deviceCode] = Login(userCode)
                200 to JSONObject().put("verificationUri", "$baseUrl/activate").put("verificationUriQr", "$baseUrl/activate?code=$userCode")
                    .put("userCode", userCode).put("deviceCode", deviceCode).put("interval", 1).put("expiresIn", 600).toString()
            }
            post && path.endsWith("/auth/device/token") -> {
                val deviceCode = JSONObject(exchange.requestBody.bufferedReader().readText()).optString("deviceCode")
                val name = logins[deviceCode]?.name
                when {
                    !logins.containsKey(deviceCode) -> 400 to """{"error":"invalid_grant"}"""
                    name == null -> 400 to """{"error":"authorization_pending"}"""
                    else -> {
                        logins.remove(deviceCode)
                        200 to JSONObject().put("fbCustomToken", customToken(name)).toString()
                    }
                }
            }
            path.endsWith("/activate") -> when {
                query["code"] != null && query["name"] != null ->
                    if (approve(query.getValue("code"), query.getValue("name"))) 200 to "Approved ${query["name"]}" else 404 to "Unknown code"
                else -> 200 to """<form>Code <input name="code" value="${query["code"] ?: ""}"> Name <input name="name"> <button>Approve</button></form>"""
            }
            path.endsWith("/ppp/assets") -> 200 to File(dataDir, "ppp-assets.json").readText().replace("{server}", baseUrl)
            else -> {
                serveMedia(exchange, path)
                return
            }
        }
        respond(exchange, status, body.toByteArray())
    }

    private fun serveMedia(exchange: HttpExchange, path: String) {
        val file = File(mediaDir, path.removePrefix("/media/"))
        if (!path.startsWith("/media/") || !file.canonicalPath.startsWith(mediaDir.canonicalPath) || !file.isFile) {
            respond(exchange, 404, "Not found".toByteArray())
            return
        }
        var bytes = file.readBytes()
        if (file.name == "live.mpd") {
            val now = Instant.now().toEpochMilli()
            if (now - liveStartMs > 25_000) liveStartMs = now - 10_000
            bytes = String(bytes).replace("{availabilityStartTime}", Instant.ofEpochMilli(liveStartMs).toString())
                .replace("{now}", Instant.ofEpochMilli(now).toString()).toByteArray()
        }
        respond(exchange, 200, bytes)
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        val type = when (exchange.requestURI.path.substringAfterLast("/").substringAfterLast(".")) {
            "mpd" -> "application/dash+xml"
            "m3u8" -> "application/vnd.apple.mpegurl"
            "m4s" -> "video/iso.segment"
            "ts" -> "video/mp2t"
            "activate" -> "text/html"
            else -> if (bytes.firstOrNull() == '{'.code.toByte()) "application/json" else "text/plain"
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { JSONObject(String(Base64.getUrlDecoder().decode(it.split(".")[1]))).optString("name") }
        val line = "${exchange.requestMethod} ${exchange.requestURI} -> $status" + (user?.let { " (user $it)" } ?: "")
        requestLog.add(line)
        println("[LocalServer] $line")
    }

    /** The custom token that FirebaseAuth's stand-in reads: header.payload.signature, base64url. */
    private fun customToken(name: String): String {
        val payload = JSONObject().put("uid", "user-" + name.lowercase().replace(Regex("[^a-z0-9]+"), "-")).put("name", name)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), "local-server")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    }
}

/** Runs the server standalone: args are the port (0 or none for a free one) and the data folder. */
fun main(args: Array<String>) {
    val server = LocalServer(args.getOrNull(0)?.toInt() ?: 0, File(args.getOrNull(1) ?: "stubs/data")).start()
    println("[LocalServer] listening on ${server.baseUrl}")
}
