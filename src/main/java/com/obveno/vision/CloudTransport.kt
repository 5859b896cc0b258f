package com.obveno.vision

import com.obveno.vision.internal.BoardJni
import okhttp3.OkHttpClient

/**
 * Enables the cloud by installing an OkHttp-backed transport into the native layer.
 */
object CloudTransport {

    /**
     * Installs the SDK's OkHttp cloud transport.
     *
     * @param client the OkHttp client used for cloud requests.
     */
    fun install(client: OkHttpClient = OkHttpClient()) {
        // The default argument builds a new OkHttpClient on every call; pass a shared client to
        // reuse its connections.
        BoardJni.installCloudTransport(OkHttpCloudTransport(client))
    }
}
