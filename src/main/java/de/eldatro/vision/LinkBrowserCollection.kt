package de.eldatro.vision

import com.obveno.vision.LinkBrowser

/** Publishes LinkBrowser discovery batches until the collecting coroutine is cancelled. */
internal suspend fun collectNearbyDevices(browser: LinkBrowser, session: VisionSession): Nothing =
    browser.devices.collect(NearbyDevicesCollector(session))
