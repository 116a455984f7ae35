package app.mutation

import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The device's tool, run as a process: the setting `devtool.adb` / `DEVTOOL_ADB` on Android,
 * `devtool.idb` / `DEVTOOL_IDB` on iOS. System properties `devtool.env.NAME` reach it as
 * environment variables NAME.
 */
object DeviceTool {
    private const val ENV_PREFIX = "devtool.env."
    private const val TIMEOUT_MS = 30_000L

    fun path(platform: DevicePlatform): String {
        val (property, env) = if (platform == DevicePlatform.IOS) "devtool.idb" to "DEVTOOL_IDB" else "devtool.adb" to "DEVTOOL_ADB"
        return (System.getProperty(property) ?: System.getenv(env))?.takeIf { it.isNotBlank() }
            ?: error("device tool not set: give its path in the system property $property or the environment variable $env")
    }

    /**
     * Runs the tool and returns its standard output. A non-zero exit or no answer within the
     * timeout throws with the tool's error output; cancelling kills the tool.
     */
    suspend fun run(vararg command: String): String = withContext(Dispatchers.IO) {
        // On the IO dispatcher the timeout counts real time, whatever dispatcher the caller uses.
        withTimeoutOrNull(TIMEOUT_MS) {
            val process = ProcessBuilder(*command).apply {
                System.getProperties().stringPropertyNames().filter { it.startsWith(ENV_PREFIX) }
                    .forEach { environment()[it.removePrefix(ENV_PREFIX)] = System.getProperty(it) }
            }.start()
            try {
                val out = async { process.inputStream.bufferedReader(Charsets.UTF_8).readText() }
                val err = async { process.errorStream.bufferedReader(Charsets.UTF_8).readText() }
                val code = runInterruptible { process.waitFor() }
                // Both readers finish before destroyForcibly below closes the streams.
                val output = out.await()
                val errors = err.await()
                check(code == 0) { "${File(command[0]).name} exited with code $code: ${errors.trim()}" }
                output
            } finally {
                process.destroyForcibly()
            }
        }
    } ?: error("${File(command[0]).name} ${command.drop(1).joinToString(" ")} gave no answer within ${TIMEOUT_MS / 1000} s")
}
