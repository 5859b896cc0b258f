/*
 * Downloads updates over HTTP with one shared OkHttpClient. fetchManifest reads and parses the
 * manifest of one channel. downloadAndVerify then streams the package that the manifest names into
 * a file, hashing it as it goes. Every failure, whether an HTTP error status from get, a parse
 * error, or a size or hash mismatch, comes back as a failed Result rather than a thrown exception.
 */
package de.eldatro.update

import de.eldatro.domain.update.UpdateChannel
import de.eldatro.domain.update.UpdateEvaluator
import de.eldatro.domain.update.UpdateManifest
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches the channel manifest (`<base>/<channel id>/manifest.json`) and downloads the package it
 * names, checking size and SHA-256. All I/O runs on [Dispatchers.IO].
 */
class UpdateDownloader {
    private val http = OkHttpClient()

    /**
     * Trailing slashes are trimmed from the base URL, so a base with or without one gives the same
     * manifest URL.
     */
    suspend fun fetchManifest(baseUrl: String, channel: UpdateChannel): Result<UpdateManifest> =
        withContext(Dispatchers.IO) {
            runCatching {
                get("${baseUrl.trimEnd('/')}/${channel.id}/manifest.json").use { response ->
                    UpdateEvaluator.parseManifest(response.body!!.string())
                }
            }
        }

    /** Downloads to [destFile]; a size or SHA-256 mismatch deletes the file and fails. */
    suspend fun downloadAndVerify(
        manifest: UpdateManifest,
        destFile: File,
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // mkdirs is called so a destination in a directory that does not yet exist can still
            // be written.
            destFile.parentFile?.mkdirs()
            val digest = MessageDigest.getInstance("SHA-256")
            var bytesRead = 0L
            get(manifest.downloadUrl).use { response ->
                val body = response.body!!
                // The progress total uses the server's Content-Length when it is positive. OkHttp
                // reports an unknown length as -1, and in that case or for 0 the manifest size is
                // used instead.
                val total = body.contentLength().takeIf { it > 0 } ?: manifest.sizeBytes
                body.byteStream().use { input ->
                    destFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // Each chunk of up to 64 KiB is written and hashed in the same pass, so
                        // the digest covers exactly the bytes saved. onProgress runs on the IO
                        // dispatcher once per chunk.
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            bytesRead += n
                            onProgress(bytesRead, total)
                        }
                    }
                }
            }
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
            // A manifest size of 0 or less skips the size check. The hash is checked in either
            // case, and a mismatch in either check deletes the file before failing.
            if (manifest.sizeBytes > 0 && bytesRead != manifest.sizeBytes) {
                destFile.delete()
                throw IOException("Size mismatch: expected ${manifest.sizeBytes} bytes, got $bytesRead")
            }
            if (!UpdateEvaluator.verifySha256(manifest.sha256, actualSha)) {
                destFile.delete()
                throw IOException("SHA-256 mismatch: the downloaded package is corrupted")
            }
            destFile
        }
    }

    /**
     * The call is synchronous, which is fine because every caller is already on Dispatchers.IO. An
     * unsuccessful response is closed before the throw, so only successful ones reach callers, who
     * close them with use.
     */
    private fun get(url: String): Response {
        val response = http.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} for $url")
        }
        return response
    }
}
