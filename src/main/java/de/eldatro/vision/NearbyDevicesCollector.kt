package de.eldatro.vision

import com.obveno.vision.protocol.LinkDevice

import kotlinx.coroutines.flow.FlowCollector

/** Passes each discovered Link device list to the session. */
internal class NearbyDevicesCollector(private val session: VisionSession) :
    FlowCollector<List<LinkDevice>> {
    /**
     * Every batch, including an empty one, is forwarded unfiltered to the session.
     */
    override suspend fun emit(value: List<LinkDevice>) { session.nearbyDevices = value }
}
