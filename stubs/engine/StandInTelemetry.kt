// Stand-in for the unavailable native vision engine (libadvision_jni): its telemetry. Events the SDK
// emits become records, commands become spans and the boards make up the resource; once an exporter
// is set they are called back on com.obveno.vision.VisionTelemetry as the engine does. The metrics
// count the events and commands, and the console prints what reaches its level.
package de.eldatro.stubs.engine

import com.obveno.vision.VisionTelemetry
import com.obveno.vision.protocol.TelemetryAttribute
import com.obveno.vision.protocol.TelemetryAudience
import com.obveno.vision.protocol.TelemetryError
import com.obveno.vision.protocol.TelemetryLabel
import com.obveno.vision.protocol.TelemetryMetric
import com.obveno.vision.protocol.TelemetryMetricKind
import com.obveno.vision.protocol.TelemetryMetrics
import com.obveno.vision.protocol.TelemetryRecord
import com.obveno.vision.protocol.TelemetryResource
import com.obveno.vision.protocol.TelemetrySensitivity
import com.obveno.vision.protocol.TelemetrySeverity
import com.obveno.vision.protocol.TelemetrySpan
import com.obveno.vision.protocol.TelemetrySpanKind
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object StandInTelemetry {
    @Volatile var exporting = false
    @Volatile var consoleLevel = 0
    @Volatile var agent = ""
    private val counts = ConcurrentHashMap<Pair<String, String>, Long>()

    private fun id(digits: Int) = (1..digits).map { "0123456789abcdef".random() }.joinToString("")

    /** An event the SDK emitted, with its attributes as a JSON object; an error code makes it an error. */
    fun emit(event: String, attributes: String, errorCode: String, detail: String): Int {
        val attrs = runCatching { json.parseToJsonElement(attributes) as JsonObject }.getOrNull()
        if (event.isEmpty() || attrs == null) return EngineStandIn.E_INVALID
        counts.merge("events" to event, 1L, Long::plus)
        val error = errorCode.takeIf { it.isNotEmpty() }?.let { TelemetryError(it, detail, "app", false) }
        val list = attrs.map { (k, v) -> TelemetryAttribute(k, TelemetrySensitivity.Plain, (v as? JsonPrimitive)?.content ?: v.toString()) }
        record(event, list, if (error != null) TelemetrySeverity.Error else TelemetrySeverity.Info, detail.ifEmpty { event }, error)
        return 0
    }

    fun record(event: String, attributes: List<TelemetryAttribute>, severity: TelemetrySeverity, message: String, error: TelemetryError? = null) {
        val level = when (severity) { TelemetrySeverity.Error -> 1; TelemetrySeverity.Warn -> 2; TelemetrySeverity.Info -> 3; TelemetrySeverity.Debug -> 4 }
        if (consoleLevel >= level) System.err.println("[${severity.value}] $event: $message")
        if (!exporting) return
        val record = TelemetryRecord(attributes, TelemetryAudience.Dev, "app", error, event, message, 1, severity, "", System.currentTimeMillis(), "")
        VisionTelemetry.recorded(json.encodeToString(TelemetryRecord.serializer(), record).toByteArray())
    }

    /** A command that ran from [startUs] to now, in the trace the board was given, if any. */
    fun span(traceParent: String, name: String, rc: Int, startUs: Long) {
        counts.merge("commands" to name, 1L, Long::plus)
        if (!exporting) return
        val trace = traceParent.split('-')
        val error = if (rc == 0) null else TelemetryError(EngineStandIn.errorName(rc).orEmpty(), "", "board", false)
        val span = TelemetrySpan(
            emptyList(), System.currentTimeMillis() * 1000, "board", error, emptyList(), TelemetrySpanKind.Server, name, rc == 0,
            trace.getOrNull(2).orEmpty(), id(16), startUs, trace.getOrNull(1) ?: id(32),
        )
        VisionTelemetry.spansEnded(json.encodeToString(ListSerializer(TelemetrySpan.serializer()), listOf(span)).toByteArray())
    }

    fun resourceChanged(boards: Collection<StandInBoard>) {
        if (!exporting) return
        val resource = TelemetryResource(agent, boards.map { it.resource() })
        VisionTelemetry.resourceChanged(json.encodeToString(TelemetryResource.serializer(), resource).toByteArray())
    }

    fun metrics(boards: Int): TelemetryMetrics {
        val counters = counts.entries.sortedBy { "${it.key}" }.map { (key, n) ->
            TelemetryMetric(emptyList(), n, emptyList(), TelemetryMetricKind.Counter, listOf(TelemetryLabel("name", key.second)), key.first, "1", n.toDouble())
        }
        val gauge = TelemetryMetric(emptyList(), 1, emptyList(), TelemetryMetricKind.Gauge, emptyList(), "boards", "1", boards.toDouble())
        return TelemetryMetrics(counters + gauge, System.currentTimeMillis())
    }
}
