package com.obveno.vision

import com.obveno.vision.protocol.TelemetryRecord
import com.obveno.vision.protocol.TelemetryResource
import com.obveno.vision.protocol.TelemetrySpan

/** The telemetry consumer: register one with [VisionTelemetry.exporter].
 *  [resourceChanged]/[spansEnded] default to no-ops. */
public interface VisionTelemetryExporter {
    /** One decoded telemetry record. */
    public fun record(record: TelemetryRecord)

    /** A telemetry resource changed. */
    public fun resourceChanged(resource: TelemetryResource) {}

    /** A batch of ended spans. */
    public fun spansEnded(spans: List<TelemetrySpan>) {}
}
