package app.mutation

import ge.devtool.app.model.ConnectedDevice

/** Reads and writes device settings through the [DeviceTool]: `<tool> -s SERIAL shell settings get|put|delete KEY [VALUE]`. */
class SessionFactory {
    suspend fun read(device: ConnectedDevice, key: String): String? =
        tool(device, "get", key).trim().takeUnless { it.isEmpty() || it == "null" }

    suspend fun write(device: ConnectedDevice, key: String, value: String) {
        tool(device, "put", key, value)
    }

    suspend fun delete(device: ConnectedDevice, key: String) {
        tool(device, "delete", key)
    }

    private suspend fun tool(device: ConnectedDevice, vararg args: String): String =
        DeviceTool.run(DeviceTool.path(device.platform), "-s", device.serial, "shell", "settings", *args)
}
