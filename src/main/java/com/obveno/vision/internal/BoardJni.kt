/*
 * Declares the Kotlin entry points into the advision_jni native library, which is loaded once when
 * the object is first used. Models, accounts, boards, readers and browsers cross as Long handles,
 * and each open or create call has a close, destroy or unload counterpart that takes the same
 * handle. Calls returning a handle or byte array report failure through an IntArray err argument
 * supplied by the caller, while other calls return an Int code from Abi. Byte-array results are
 * opaque payloads that the caller decodes.
 */
package com.obveno.vision.internal

import com.obveno.vision.OkHttpCloudTransport

import java.nio.ByteBuffer

/**
 * Thin JNI binding over the native advision engine (`advision_jni`). Native handles cross
 * as opaque `Long`s.
 */
internal object BoardJni {

    /**
     * If the library cannot be found, loadLibrary throws UnsatisfiedLinkError on the first access
     * to BoardJni, and later accesses fail as well.
     */
    init {
        System.loadLibrary("advision_jni")
    }

    external fun appSourceOf(selector: String): Int

    // transport

    external fun installCloudTransport(transport: OkHttpCloudTransport)

    external fun setEthernetNetwork(network: Any?)

    external fun setUserAgentApp(product: String, version: String)

    external fun setBackgrounded(backgrounded: Boolean)

    // model

    external fun releaseIdleModels()

    /**
     * The Long return carries the handle, so the failure code goes into err. The handle is used by
     * modelLoad and modelUnload, ends with modelDestroy, and can be passed as the model argument
     * of createVantage or createLens.
     */
    external fun modelCreate(path: String, backend: Int, accelerator: Int, err: IntArray): Long

    external fun modelLoad(model: Long): Int

    external fun modelUnload(model: Long): Int

    external fun modelDestroy(model: Long)

    external fun setModelKeys(hooks: Any?, cachePath: String)

    // telemetry

    external fun setTelemetryExporter()

    external fun setConsoleLevel(level: Int)

    // boards

    external fun vantageBase(board: Long): Long

    external fun lensBase(board: Long): Long

    external fun lensPicture(board: Long, kind: Int, input: Int, err: IntArray): ByteArray?

    // account

    external fun accountOpen(clientId: String, redirectUri: String, tokenPath: String, listener: Any?, err: IntArray): Long

    external fun accountClose(account: Long)

    external fun accountCreateBoard(account: Long, kind: Int, name: String, err: IntArray): ByteArray?

    external fun accountClaimBoard(account: Long, kind: Int, boardId: String, name: String, err: IntArray): ByteArray?

    external fun accountKeepBoard(account: Long, kind: Int, boardId: String, apiKey: String, name: String): Int

    external fun accountForgetBoard(account: Long, kind: Int): Int

    external fun accountUser(account: Long): ByteArray?

    external fun accountBoard(account: Long, kind: Int): ByteArray?

    external fun accountBoards(account: Long, kind: Int, err: IntArray): ByteArray?

    external fun accountLogout(account: Long): Int

    external fun accountLoginLink(account: Long, url: String): Int

    external fun accountLoginRedirect(account: Long, provider: String): String?

    external fun accountRenameBoard(account: Long, kind: Int, name: String, err: IntArray): ByteArray?

    // link

    external fun linkBrowserOpen(kind: Int, listener: Any?): Long

    external fun linkBrowserClose(browser: Long)

    external fun linkBrowserDevices(browser: Long): ByteArray?

    external fun linkBoardHealth(facts: ByteArray): ByteArray?

    external fun linkBoardActivity(facts: ByteArray): ByteArray?

    // common lifecycle

    external fun errorName(rc: Int): String?

    external fun open(base: Long): Int

    external fun close(base: Long): Int

    external fun destroy(base: Long)

    /**
     * The returned reader handle is read through next and released with readerClose.
     */
    external fun subscribe(base: Long): Long

    external fun readerClose(reader: Long)

    /**
     * Blocks for up to timeoutMs. The returned bytes may be null, and further Int and Long results
     * are written into out and id.
     */
    external fun next(reader: Long, timeoutMs: Int, out: IntArray, id: LongArray): ByteArray?

    external fun send(type: Int, board: Long, reader: Long, name: String?, arguments: ByteArray?): Long

    external fun vantagePicture(board: Long, kind: Int, camera: Int, warped: Boolean, index: Int, err: IntArray): ByteArray?

    // setters

    external fun setCredentials(base: Long, boardId: String, apiKey: String): Int

    external fun setTraceParent(base: Long, traceparent: String): Int

    external fun setGrants(base: Long, grants: Int): Int

    external fun setCapture(base: Long, zoom: Double, camera: String?): Int

    // frames

    external fun pushFrame(base: Long, input: Int, format: Int, width: Int, height: Int, planes: Array<ByteBuffer>?, rowStrides: IntArray?, pixelStrides: IntArray?): Int

    external fun pushEncoded(base: Long, input: Int, format: Int, data: ByteArray, width: Int, height: Int): Int

    /**
     * createVantage and createLens have identical parameter lists and differ only in the kind of
     * board they build. Each returns a board handle and writes its failure code into err.
     */
    external fun createVantage(dataDir: String, appSources: Int, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, appVersion: String?, account: Long, usbCameras: Int, model: Long, err: IntArray): Long

    external fun createLens(dataDir: String, appSources: Int, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, appVersion: String?, account: Long, usbCameras: Int, model: Long, err: IntArray): Long

    external fun telemetryMetrics(): ByteArray?

    external fun telemetryEmit(event: String, attributes: String, errorCode: String, detail: String): Int

    external fun telemetryDebug(tag: String, message: String)

    external fun usbCameraAttached(device: String, fd: Int, vendorId: Int, productId: Int, serial: String?, name: String): Int

    external fun usbCameraDetached(device: String): Int

    external fun camOverlay(camCalibration: ByteArray): ByteArray?
}
