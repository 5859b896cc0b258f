/*
 * Wraps an OkHttpClient for two uses: one-shot HTTP calls and blocking WebSocket sessions. HTTP
 * calls report status, body or an I/O error message in a result object instead of throwing.
 * Headers arrive as a flat array of alternating names and values; a trailing unpaired entry is
 * ignored. A socket session runs `connect()`, then `read()` until it returns null, with `send()`
 * in between. `close()` or `interrupt()` ends it, and `interrupt()` also releases a reader blocked
 * on another thread.
 */
package com.obveno.vision

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Android cloud transport: OkHttp request/response and streaming WebSocket sessions.
 */
@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal class OkHttpCloudTransport(
    private val client: OkHttpClient,
) {
    /**
     * Status 0 with a non-empty error means the call failed with an IOException; otherwise `error`
     * is empty.
     */
    internal class HttpResult(
        @JvmField val status: Int,
        @JvmField val body: ByteArray,
        @JvmField val error: String,
    )

    internal class CloudSocket(
        private val client: OkHttpClient,
        private val request: Request,
        private val connectMs: Long,
    ) {
        /**
         * Released by `onOpen`, or by `finish()` when the socket ends before opening, so
         * `connect()` never waits out the full timeout after a failure.
         */
        private val opened = CountDownLatch(1)
        /**
         * Holds incoming text frames in arrival order, followed by one `End` marker once the
         * session ends.
         */
        private val inbox = LinkedBlockingQueue<Any>()
        @Volatile private var ws: WebSocket? = null
        @Volatile private var open = false
        @Volatile private var ended = false

        /**
         * Returns true only if the handshake completed within `connectMs` and the session has not
         * already ended. A server that closes right after opening makes this false.
         */
        fun connect(): Boolean {
            ws = client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        open = true
                        opened.countDown()
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        inbox.put(text)
                    }

                    // Binary frames are dropped.
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit

                    // Echoes the peer's close code to complete the closing handshake.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(code, null)
                        finish()
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        finish()
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        finish()
                    }
                },
            )
            opened.await(connectMs, TimeUnit.MILLISECONDS)
            if (!open) ws?.cancel()
            return open && !ended
        }

        /**
         * Blocks until a message or `End` arrives. Once `End` has been taken, later calls see an
         * ended, empty inbox and return null without blocking.
         */
        fun read(): String? {
            if (ended && inbox.isEmpty()) return null
            val next = inbox.take()
            return if (next === End) null else next as String
        }

        fun send(text: String): Boolean = ws?.send(text) ?: false

        fun close() {
            // 1000 is the normal-closure code. A socket that never opened is left alone.
            if (open) ws?.close(1000, null)
        }

        /**
         * Cancels the socket and queues `End`, which wakes a blocked `read()`.
         */
        fun interrupt() {
            ws?.cancel()
            finish()
        }

        /**
         * The `ended` flag keeps `End` from being queued twice when several callbacks fire.
         */
        private fun finish() {
            if (!ended) {
                ended = true
                inbox.put(End)
            }
            opened.countDown()
        }

        private object End
    }

    fun request(
        method: String,
        url: String,
        headers: Array<String>,
        body: ByteArray?,
        contentType: String?,
        connectMs: Long,
        readMs: Long,
        writeMs: Long,
        followRedirects: Boolean,
    ): HttpResult {
        // A derived client carries this call's timeouts and redirect policy without changing the
        // shared one.
        val requestClient = client.newBuilder()
            .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
            .readTimeout(readMs, TimeUnit.MILLISECONDS)
            .writeTimeout(writeMs, TimeUnit.MILLISECONDS)
            .followRedirects(followRedirects)
            .followSslRedirects(followRedirects)
            .build()

        val builder = Request.Builder().url(url)
        var i = 0
        while (i + 1 < headers.size) {
            builder.addHeader(headers[i], headers[i + 1])
            i += 2
        }
        // With a content type a null body is sent empty; GET and HEAD get no body, since OkHttp
        // refuses one there; other methods get an empty one, since OkHttp requires a body for
        // methods like POST.
        val requestBody: RequestBody? = when {
            // If the content type cannot be parsed, the body is sent with no media type.
            contentType != null -> (body ?: ByteArray(0)).toRequestBody(contentType.toMediaTypeOrNull())
            method == "GET" || method == "HEAD" -> null
            else -> ByteArray(0).toRequestBody(null)
        }
        builder.method(method, requestBody)

        return try {
            // Non-2xx statuses are returned, not thrown. The whole body is read into memory, and
            // `use` closes the response.
            requestClient.newCall(builder.build()).execute().use { response ->
                HttpResult(response.code, response.body?.bytes() ?: ByteArray(0), "")
            }
        } catch (e: IOException) {
            // Only IOException is caught here.
            HttpResult(0, ByteArray(0), e.message ?: e.javaClass.simpleName)
        }
    }

    fun socket(url: String, headers: Array<String>, connectMs: Long, pingS: Int): CloudSocket {
        // A read timeout of 0 lets idle sockets wait indefinitely for messages. Pings every
        // `pingS` seconds keep the connection checked.
        val socketClient = client.newBuilder()
            .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(pingS.toLong(), TimeUnit.SECONDS)
            .build()
        val builder = Request.Builder().url(url)
        var i = 0
        while (i + 1 < headers.size) {
            builder.addHeader(headers[i], headers[i + 1])
            i += 2
        }
        return CloudSocket(socketClient, builder.build(), connectMs)
    }
}
