package com.obveno.vision.internal

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

/**
 * Frees the engine's idle models when the system runs low on memory. It listens on the
 * application context from [install] once a model exists, so the native library is never
 * loaded for a callback alone.
 */
internal object MemoryPressure : ComponentCallbacks2 {
    private var context: Context? = null
    private var modelCreated = false
    private var registered = false

    /** Keeps the application context the callbacks register on. */
    @Synchronized
    fun install(context: Context) {
        this.context = context.applicationContext
        register()
    }

    /** Marks that a model exists, so pressure from now on releases idle ones. */
    @Synchronized
    fun setModelCreated(created: Boolean) {
        modelCreated = created
        register()
    }

    private fun register() {
        val app = context ?: return
        if (!modelCreated || registered) return
        registered = true
        app.registerComponentCallbacks(this)
    }

    override fun onTrimMemory(level: Int) {
        // Hiding the UI is no shortage of memory; every other level is.
        if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) BoardJni.releaseIdleModels()
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() = BoardJni.releaseIdleModels()

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
