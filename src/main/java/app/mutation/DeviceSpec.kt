/*
 * Pairs an optional connected device with its run request factory and two flags.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice

class DeviceSpec(
    val device: ConnectedDevice?,
    val config: RunRequestFactory,
    val retained: Boolean = false,
    val detached: Boolean = false,
) {
    val deviceName: String?
        get() = device?.displayName
}
