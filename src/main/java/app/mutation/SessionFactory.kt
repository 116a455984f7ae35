package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads and writes device settings through the device tool: the setting `devtool.adb` (or
 * DEVTOOL_ADB) for Android, `devtool.idb` (or DEVTOOL_IDB) for iOS, called as
 * `<tool> -s SERIAL shell settings get|put KEY [VALUE]`.
 */
class SessionFactory {
    suspend fun read(device: ConnectedDevice, key: String): String? =
        tool(device, "get", key).trim().takeUnless { it.isEmpty() || it == "null" }

    suspend fun write(device: ConnectedDevice, key: String, value: String) {
        tool(device, "put", key, value)
    }

    private suspend fun tool(device: ConnectedDevice, vararg args: String): String = withContext(Dispatchers.IO) {
        val (property, variable) = if (device.platform == DevicePlatform.IOS) "devtool.idb" to "DEVTOOL_IDB" else "devtool.adb" to "DEVTOOL_ADB"
        val tool = System.getProperty(property) ?: System.getenv(variable) ?: error("No device tool: set $property or $variable")
        val process = ProcessBuilder(listOf(tool, "-s", device.serial, "shell", "settings") + args).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "Device tool failed: ${out.trim()}" }
        out
    }
}
