package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/** The devices a strength check runs on, one entry a platform; [tracksDevices] shows progress per device. */
data class RunPlan(val entries: List<Entry>, val tracksDevices: Boolean = false) {
    val devices: List<ConnectedDevice> get() = entries.flatMap { it.devices }

    data class Entry(val platform: DevicePlatform, val devices: List<ConnectedDevice>)
}
