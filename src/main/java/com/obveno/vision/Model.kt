package com.obveno.vision

import android.content.Context
import com.obveno.vision.internal.Abi
import com.obveno.vision.internal.BoardJni
import com.obveno.vision.internal.MemoryPressure
import java.io.File

/**
 * The detection model: where it loads from, how, and on what.
 */
public class Model(
    file: File,
    backend: Backend = Backend.AUTOMATIC,
    accelerator: Accelerator = Accelerator.AUTOMATIC,
) {
    /** The inference runtime the file is loaded by. */
    public enum class Backend(internal val value: Int) {
        AUTOMATIC(0),
        CORE_ML(1),
        LITE_RT(2),
        ONNX(3),
        OPENCV_DNN(4),
    }

    /** What the model runs on: the platform neural engine, its GPU, or the CPU. */
    public enum class Accelerator(internal val value: Int) {
        AUTOMATIC(0),
        NEURAL_ENGINE(1),
        GPU(2),
        CPU(3),
    }

    internal val handle: Long

    @Volatile
    private var destroyed: Boolean = false

    init {
        val err = IntArray(1)
        handle = BoardJni.modelCreate(file.path, backend.value, accelerator.value, err)
        // A zero handle means creation failed; the native side leaves its error code in err[0],
        // which the exception carries.
        if (handle == 0L) throw BoardException(err[0])
        MemoryPressure.setModelCreated(true)
    }

    /** Load the model into memory. */
    public fun load(): Unit = check(BoardJni.modelLoad(live()))

    /** Free loaded model memory. Reloads on the next load(). */
    public fun unload(): Unit = check(BoardJni.modelUnload(live()))

    /**
     * Release the model's native resources now, instead of whenever the collector gets around to it.
     *
     * Idempotent. The model must not be used afterwards.
     */
    @Synchronized
    public fun destroy() {
        if (destroyed) return
        // The flag is set before the native free so any later live() call throws instead of
        // passing on the handle being released.
        destroyed = true
        BoardJni.modelDestroy(handle)
    }

    // Using the handle after destroy() would hand a freed pointer to native code.
    internal fun live(): Long {
        if (destroyed) throw BoardException(Abi.E_CLOSED)
        return handle
    }

    private fun check(rc: Int) {
        if (rc != 0) throw BoardException(rc)
    }

    public companion object {
        /**
         * File name of the model the app bundles. [bundled] prefers an encrypted asset (`<BUNDLED>.enc`)
         * and otherwise unpacks the plain one.
         */
        public const val BUNDLED: String = "lens-n-1280.tflite"

        /**
         * The model bundled with the app, as a file. The bundle ships it encrypted ([BUNDLED] + `.enc` asset)
         * or readable ([BUNDLED]); prefer the encrypted copy when present.
         */
        @JvmStatic
        public fun bundled(context: Context): File {
            // The app's context, so low memory can release idle models once one exists.
            MemoryPressure.install(context)
            val enc = "$BUNDLED.enc"
            // A null asset listing counts as no encrypted copy, so the plain asset is used.
            val name = if (context.assets.list("")?.contains(enc) == true) enc else BUNDLED
            val out = File(context.noBackupFilesDir, name)
            val marker = File("$out.installed")
            // Stamp by the app's last update time so an updated bundle replaces the old copy.
            val stamp = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
            // The cached copy is reused only when file, marker and stamp all match; any mismatch
            // copies again.
            if (out.isFile && marker.isFile && marker.readText() == stamp) return out
            // Copying into a side file and renaming it means an interrupted copy never sits at the
            // final name.
            val tmp = File("$out.partial")
            context.assets.open(name).use { input -> tmp.outputStream().use { input.copyTo(it) } }
            tmp.renameTo(out)
            marker.writeText(stamp)   // The stamp lands only after the file is whole.
            return out
        }
    }
}
