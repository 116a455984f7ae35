package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads and writes device settings through the device tool: the setting `devtool.adb` (or
 * DEVTOOL_ADB) for Android, `devtool.idb` (or DEVTOOL_IDB) for iOS, called as
 * `<tool> -s SERIAL shell settings get|put|delete KEY [VALUE]`. System properties `devtool.env.NAME`
 * reach the tool as environment variables NAME.
 */
class SessionFactory {
    suspend fun read(device: ConnectedDevice, key: String): String? =
        tool(device, "get", key).trim().takeUnless { it.isEmpty() || it == "null" }

    suspend fun write(device: ConnectedDevice, key: String, value: String) {
        tool(device, "put", key, value)
    }

    suspend fun delete(device: ConnectedDevice, key: String) {
        tool(device, "delete", key)
    }

    private suspend fun tool(device: ConnectedDevice, vararg args: String): String = runInterruptible(Dispatchers.IO) {
        val (property, variable) = if (device.platform == DevicePlatform.IOS) "devtool.idb" to "DEVTOOL_IDB" else "devtool.adb" to "DEVTOOL_ADB"
        val tool = System.getProperty(property) ?: System.getenv(variable) ?: error("No device tool: set $property or $variable")
        val builder = ProcessBuilder(listOf(tool, "-s", device.serial, "shell", "settings") + args).redirectErrorStream(true)
        System.getProperties().stringPropertyNames().filter { it.startsWith(ENV_PREFIX) }
            .forEach { builder.environment()[it.removePrefix(ENV_PREFIX)] = System.getProperty(it) }
        val process = builder.start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "Device tool failed: ${out.trim()}" }
        out
    }

    private companion object {
        const val ENV_PREFIX = "devtool.env."
    }
}
