package com.obveno.vision

import com.obveno.vision.internal.Abi
import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.TelemetryMetrics
import com.obveno.vision.protocol.TelemetryRecord
import com.obveno.vision.protocol.TelemetryResource
import com.obveno.vision.protocol.TelemetrySeverity
import com.obveno.vision.protocol.TelemetrySpan
import java.lang.ref.WeakReference
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile

/** Process-global Vision telemetry.
 *
 *  [exporter] selects the in-process event sink (held weakly). [metrics] reads the aggregate
 *  snapshot even with no exporter set. [consoleLevel] sets the native console-log threshold. */
public object VisionTelemetry {
    // Weak, so a consumer that never unregisters still gets collected.
    @Volatile
    private var held: WeakReference<VisionTelemetryExporter>? = null

    /** The process-global event sink, held weakly — null clears it. Setting non-null registers the
     *  native sink. */
    public var exporter: VisionTelemetryExporter?
        get() = held?.get()
        set(value) {
            // Setting null only drops the reference; the native sink stays registered, and
            // callbacks then find no exporter and drop their payloads.
            held = value?.let { WeakReference(it) }
            // Register our static pull sink — no per-instance identity needed since the callback
            // looks up the exporter by weak reference at call time.
            if (value != null) BoardJni.setTelemetryExporter()
        }

    /** Native console-log threshold; null maps to native level 0. */
    @Volatile
    public var consoleLevel: TelemetrySeverity? = null
        set(value) {
            // Stored before the native call, so [debug] sees the new threshold immediately.
            field = value
            // Higher numbers are more verbose, so Debug (4) admits every level and null (0) is the
            // lowest.
            val level = when (value) {
                null -> Abi.CONSOLE_SILENT
                TelemetrySeverity.Error -> Abi.CONSOLE_ERROR
                TelemetrySeverity.Warn -> Abi.CONSOLE_WARN
                TelemetrySeverity.Info -> Abi.CONSOLE_INFO
                TelemetrySeverity.Debug -> Abi.CONSOLE_DEBUG
            }
            BoardJni.setConsoleLevel(level)
        }

    /** The aggregate metrics snapshot; null when the native side returns none or it cannot be
     *  decoded. Readable even with no [exporter] set. */
    public fun metrics(): TelemetryMetrics? {
        val wire = BoardJni.telemetryMetrics() ?: return null
        // The bytes are read as UTF-8; a payload that fails to decode yields null instead of
        // throwing.
        return runCatching { wireJson.decodeFromString(TelemetryMetrics.serializer(), String(wire)) }.getOrNull()
    }

    /** Emit [event] with [attributes] encoded as a JSON object (numbers and booleans as-is, anything
     *  else as its string form), plus an optional [errorCode] and [detail]. */
    internal fun emit(
        event: TelemetryEvent,
        vararg attributes: Pair<String, Any>,
        errorCode: String? = null,
        detail: String? = null,
    ) {
        // On a duplicate key the last pair wins. For example, ("count" to 3, "ok" to true, "id" to
        // someId) encodes as {"count":3,"ok":true,"id":"<someId.toString()>"}.
        val json = JsonObject(attributes.associate { (key, value) ->
            key to when (value) {
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        })
        BoardJni.telemetryEmit(event.value, json.toString(), errorCode.orEmpty(), detail.orEmpty())
    }

    /** Emit [event] for [error]: the code is the native error name of a [BoardException]'s rc, else
     *  the error's class name; the detail is the error's message. */
    internal fun emit(
        event: TelemetryEvent,
        error: Throwable,
        vararg attributes: Pair<String, Any>,
    ) {
        // Falls back to the class name when the error is not a [BoardException] or the native side
        // has no name for its rc.
        val derivedCode = (error as? BoardException)?.rc?.let { BoardJni.errorName(it) }
            ?: error.javaClass.simpleName
        emit(event, *attributes, errorCode = derivedCode, detail = error.message)
    }

    /** Debug logging behind a lambda — the message is computed only when [consoleLevel] is
     *  [TelemetrySeverity.Debug]. */
    internal fun debug(tag: String, message: () -> String) {
        // Below Debug, the lambda is never invoked, so building the message costs nothing.
        if (consoleLevel == TelemetrySeverity.Debug) BoardJni.telemetryDebug(tag, message())
    }

    // --- Native callbacks: ---
    // Each entry decodes the JSON payload and hands it to the registered exporter, if any;
    // undecodable payloads are dropped.

    @JvmStatic
    public fun recorded(json: ByteArray) {
        val record = runCatching {
            wireJson.decodeFromString(TelemetryRecord.serializer(), String(json))
        }.getOrNull() ?: return
        // The exporter is read at call time. If it was collected or cleared, the record is
        // dropped.
        exporter?.record(record)
    }

    @JvmStatic
    public fun resourceChanged(json: ByteArray) {
        val resource = runCatching {
            wireJson.decodeFromString(TelemetryResource.serializer(), String(json))
        }.getOrNull() ?: return
        exporter?.resourceChanged(resource)
    }

    @JvmStatic
    public fun spansEnded(json: ByteArray) {
        val spans = runCatching {
            wireJson.decodeFromString(ListSerializer(TelemetrySpan.serializer()), String(json))
        }.getOrNull() ?: return
        exporter?.spansEnded(spans)
    }

}
