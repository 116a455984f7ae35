package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/**
 * Display shape of one lane in a per-device row: the child run key the lane follows, the tag
 * shown for it, and whether the device is a physical iOS device.
 */
data class DeviceLaneShape(
    val childRunKey: String,
    val tag: String,
    val isPhysicalIos: Boolean,
) {
    companion object {
        /**
         * Build the shape from a [ConnectedDevice]: the child run key is derived with
         * [ParallelRunNames.devRunName], the tag is a platform glyph followed by the serial.
         */
        fun fromDevice(device: ConnectedDevice): DeviceLaneShape {
            // Every platform other than ANDROID gets the apple glyph, not only IOS.
            val emoji = if (device.platform == DevicePlatform.ANDROID) "🤖" else "🍎"
            // The isPhysicalIos flag only counts on IOS; any other platform yields false.
            val physicalIos = device.platform == DevicePlatform.IOS && device.isPhysicalIos
            return DeviceLaneShape(ParallelRunNames.devRunName(device.serial), "$emoji ${device.serial}", physicalIos)
        }
    }
}
