package com.obveno.vision

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import android.hardware.camera2.CameraCharacteristics
import kotlin.math.max

/**
 * Optical facts about the camera CameraX returned. On a one-lens device the ceiling is 1.0. On a logical
 * multi-camera device, each physical lens is compared with the logical camera's angle-of-view factor.
 */
internal object CameraOptics {

    /**
     * @param streamLongEdge the long edge of the analysis stream actually being fed. 0 skips the downscale
     *   term and returns the optical ratio only.
     */
    fun ceiling(camera: Camera, streamLongEdge: Int): Float {
        return try {
            val cameraInfo = camera.cameraInfo
            val aggregate = angleOfViewFactor(Camera2CameraInfo.from(cameraInfo))

            var best: Pair<Camera2CameraInfo, Float>? = null
            if (cameraInfo.isLogicalMultiCameraSupported && aggregate != null) {
                // runCatching keeps one unreadable physical lens from discarding the others.
                val ratios = cameraInfo.physicalCameraInfos.mapNotNull { physical ->
                    val info = runCatching { Camera2CameraInfo.from(physical) }.getOrNull()
                    // A lens whose factor can't be read is dropped; a ratio above 1 means a
                    // narrower view than the logical camera.
                    info?.let { it to ((angleOfViewFactor(it) ?: return@mapNotNull null) / aggregate) }
                }
                // Only a lens narrower than the logical camera counts; if none is narrower,
                // optical stays 1.0.
                best = ratios.maxByOrNull { it.second }?.takeIf { it.second > 1f }
            }

            val optical = best?.second ?: 1f

            // The sensor's active array over the stream's long edge adds the downscale factor on top of the
            // optical ratio. Uses the longest lens if one was found, else the logical camera.
            val source = best?.first ?: Camera2CameraInfo.from(cameraInfo)
            val sensor = sensorLongEdge(source)
            if (sensor != null && streamLongEdge > 0) {
                // Sensor 4000, optical 1.0, stream 1000 gives 4.0; the max keeps the result at
                // least the optical ratio when the stream exceeds the sensor.
                max(sensor * optical / streamLongEdge, optical)
            } else {
                optical
            }
        } catch (t: Throwable) {
            // Optics could not be read: fall back to 1.0.
            1f
        }
    }

    /**
     * Labels each physical lens of a logical multi-camera as "ultrawide", "telephoto" or "wide", keyed by
     * Camera2 id, by comparing its angle-of-view factor with the logical camera's. Empty on a camera that
     * is not a logical multi-camera, or when the optics can't be read.
     */
    fun lensLabels(camera: Camera): Map<String, String> = try {
        val cameraInfo = camera.cameraInfo
        if (!cameraInfo.isLogicalMultiCameraSupported) {
            emptyMap()
        } else {
            val aggregate = angleOfViewFactor(Camera2CameraInfo.from(cameraInfo))
            if (aggregate == null) {
                emptyMap()
            } else {
                // id -> the lens's angle-of-view factor ÷ the logical camera's.
                val ratios = cameraInfo.physicalCameraInfos.mapNotNull { physical ->
                    val info = runCatching { Camera2CameraInfo.from(physical) }.getOrNull() ?: return@mapNotNull null
                    info.cameraId to ((angleOfViewFactor(info) ?: return@mapNotNull null) / aggregate)
                }.toMap()
                // The smallest ratio is the ultrawide only if below 0.95; the largest is the telephoto only
                // if above 1.05. Everything else is labelled wide.
                val ultra = ratios.minByOrNull { it.value }?.takeIf { it.value < 0.95f }?.key
                // The minimum below 0.95 and the maximum above 1.05 can never be the same entry,
                // so no lens gets both labels.
                val tele = ratios.maxByOrNull { it.value }?.takeIf { it.value > 1.05f }?.key
                ratios.mapValues { (id, _) ->
                    when (id) {
                        ultra -> "ultrawide"
                        tele -> "telephoto"
                        else -> "wide"
                    }
                }
            }
        }
    } catch (t: Throwable) {
        emptyMap() // can't read the optics → no lens labels
    }

    /** Focal length ÷ physical sensor width; a larger value means a narrower field of view. */
    private fun angleOfViewFactor(info: Camera2CameraInfo): Float? {
        // The longest focal length is used for a zoom lens; an empty array gives null.
        val focal = info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.maxOrNull() ?: return null
        val width = info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            ?.width ?: return null
        // A zero width would divide to infinity, so it yields null instead.
        return if (width > 0f) focal / width else null
    }

    private fun sensorLongEdge(info: Camera2CameraInfo): Int? {
        val rect = info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            ?: return null
        // The larger side is taken, so sensor orientation does not change the result.
        return max(rect.width(), rect.height())
    }
}
