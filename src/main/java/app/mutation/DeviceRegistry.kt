package app.mutation

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.flow.MutableStateFlow

/** The devices the tool sees and the one selected for runs. */
class DeviceRegistry(devices: List<ConnectedDevice> = emptyList()) {
    val devices = MutableStateFlow(devices)
    val selectedDevice = MutableStateFlow(devices.firstOrNull())

    /** Selects the device with [serial]; an unknown serial clears the selection. */
    fun select(serial: String?) {
        selectedDevice.value = devices.value.firstOrNull { it.serial == serial }
    }
}
