package app.mutation

import ge.devtool.app.model.DevicePlatform

/** A device's progress in a strength check. */
data class DeviceProgress(
    val serial: String,
    val displayName: String,
    val platform: DevicePlatform,
    val passed: Int = 0,
    val failed: Int = 0,
)
