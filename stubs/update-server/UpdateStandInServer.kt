/*
 * STAND-IN, not the real release bucket: a small working replacement for the update server
 * (BuildConfig.UPDATE_BASE_URL), which cannot be had. Tests and the start run it on loopback and
 * point AppUpdater at it through the system property eldatro.update.url.
 * A run places, per channel, a folder <root>/<channel>/ holding one package file (*.apk) and
 * release.json with the version fields (version_name, version_code, git_commit, release_notes,
 * published_at). The server answers:
 *   GET /<channel>/manifest.json   those fields plus channel, apk_filename, download_url, and
 *                                  sha256 and size_bytes computed from the package file
 *   GET /<channel>/<file>.apk      the package file, with Content-Length
 */
package de.eldatro.stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class UpdateStandInServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): UpdateStandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val dir = File(root, parts.first())
        val apk = dir.listFiles { f -> f.name.endsWith(".apk") }?.firstOrNull()
        exchange.use {
            when {
                parts.size != 2 || exchange.requestMethod != "GET" || apk == null -> send(exchange, 404, "Not found".encodeToByteArray())
                parts[1] == "manifest.json" -> {
                    val release = Json.parseToJsonElement(File(dir, "release.json").readText()).jsonObject
                    val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
                    val manifest = JsonObject(release + mapOf(
                        "channel" to JsonPrimitive(dir.name),
                        "apk_filename" to JsonPrimitive(apk.name),
                        "download_url" to JsonPrimitive("$baseUrl/${dir.name}/${apk.name}"),
                        "sha256" to JsonPrimitive(sha),
                        "size_bytes" to JsonPrimitive(apk.length())
                    ))
                    send(exchange, 200, manifest.toString().encodeToByteArray(), "application/json")
                }
                parts[1] == apk.name -> {
                    exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                    exchange.sendResponseHeaders(200, apk.length())
                    apk.inputStream().use { it.copyTo(exchange.responseBody) }
                }
                else -> send(exchange, 404, "Not found".encodeToByteArray())
            }
        }
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String = "text/plain") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
