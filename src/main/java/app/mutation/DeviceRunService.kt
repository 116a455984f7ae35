package app.mutation

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs commands for a device as real processes (`sh -c`), each with the device's serial and
 * platform in DEVTOOL_SERIAL and DEVTOOL_PLATFORM and the test-runner program (the setting
 * `devtool.runner`, or DEVTOOL_RUNNER) in DEVTOOL_RUNNER. Output lines go to [output] and to a
 * log file under the data dir; each exit goes to [logs], with the path of its run's log file.
 */
class DeviceRunService {
    data class Output(val laneId: String, val line: String, val logPath: String)

    data class Exit(val laneId: String, val exitCode: Int, val pid: Long, val logPath: String)

    private val outputs = MutableSharedFlow<Output>(extraBufferCapacity = 1024)
    val output: SharedFlow<Output> = outputs.asSharedFlow()

    private val exits = MutableSharedFlow<Exit>(extraBufferCapacity = 256)
    val logs: SharedFlow<Exit> = exits.asSharedFlow()

    @Volatile
    private var selectedSerial: String? = null
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val settingsStore by lazy {
        ConfigStore("device_settings.json", DeviceSettings.serializer(), DeviceSettings(), AppPaths.dataDir)
    }

    /** Runs a unit's command in the lane [spec]'s id; [detach] leaves the process running when the run is stopped. */
    suspend fun executeRun(
        spec: StepSpec,
        serial: String?,
        devicePlatform: DevicePlatform,
        commandOverride: String?,
        isIosPhysical: Boolean,
        sessionId: String? = null,
        detach: Boolean = false,
    ) {
        val env = listOfNotNull(
            "DEVTOOL_IOS_PHYSICAL" to isIosPhysical.toString(),
            sessionId?.let { "DEVTOOL_SESSION" to it },
            commandOverride?.let { "DEVTOOL_DEFAULT" to it },
        ).toMap()
        runCommand(spec.command, serial, devicePlatform, env, spec.id, detach)
    }

    /**
     * Runs [command] for the device and returns its exit code; a cancelled run kills the process and
     * its children unless [detach]. A `--app a|b` option still listing its alternatives runs the first.
     * A [header] is the run's first output line, not written to its log file.
     */
    suspend fun runCommand(
        command: String,
        serial: String?,
        platform: DevicePlatform,
        env: Map<String, String> = emptyMap(),
        laneId: String = "run_${System.nanoTime()}",
        detach: Boolean = false,
        header: String? = null,
        onLine: (String) -> Unit = {},
    ): Int {
        val log = fileFor(laneId, System.currentTimeMillis().toString())
        header?.let { outputs.tryEmit(Output(laneId, it, log.path)) }
        log.parentFile.mkdirs()
        val builder = ProcessBuilder("sh", "-c", RunOptionResolver.withDefault(command)).redirectErrorStream(true)
        builder.environment().apply {
            (serial ?: selectedSerial)?.let { put("DEVTOOL_SERIAL", it) }
            put("DEVTOOL_PLATFORM", platform.name.lowercase())
            runnerPath()?.let { put("DEVTOOL_RUNNER", it) }
            putAll(env)
        }
        val process = withContext(Dispatchers.IO) { builder.start() }
        // A blocked read can't be interrupted, so the output is read on its own thread and only the waits are.
        val reader = thread(isDaemon = true, name = "run-$laneId") {
            log.bufferedWriter().use { writer ->
                try {
                    process.inputStream.bufferedReader().forEachLine { line ->
                        writer.appendLine(line)
                        onLine(line)
                        outputs.tryEmit(Output(laneId, line, log.path))
                    }
                } catch (_: IOException) {
                    // The process was killed: its output ends here.
                }
            }
        }
        try {
            runInterruptible(Dispatchers.IO) {
                process.waitFor()
                reader.join()
            }
        } finally {
            if (!detach && process.isAlive) {
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
        }
        val exit = process.exitValue()
        withContext(NonCancellable) { exits.emit(Exit(laneId, exit, process.pid(), log.path)) }
        return exit
    }

    /** Runs test files through the test-runner program as run [name]; its exit code. */
    suspend fun runOn(
        name: String,
        testFiles: List<String>,
        shards: Int,
        physical: Boolean,
        platform: DevicePlatform,
        tags: List<String>,
        rerun: Boolean,
        retries: Int,
        shuffle: Boolean,
        suite: String?,
    ): Int {
        val runner = runnerPath() ?: error("No test runner: set devtool.runner or DEVTOOL_RUNNER")
        val args = listOf(runner, "test", "--platform", platform.name.lowercase(), "--shards", shards.toString(), "--retries", retries.toString()) +
            (if (physical) listOf("--physical") else emptyList()) +
            (if (tags.isNotEmpty()) listOf("--tags", tags.joinToString(",")) else emptyList()) +
            (if (rerun) listOf("--rerun-failed") else emptyList()) +
            (if (shuffle) listOf("--shuffle") else emptyList()) +
            (suite?.let { listOf("--suite", it) } ?: emptyList()) + testFiles
        return runCommand(args.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }, null, platform, laneId = name, header = "▶ " + args.joinToString(" "))
    }

    /** The output file of [name] in run [id]. */
    fun fileFor(name: String, id: String): File = File(AppPaths.dataDir, "runs/$id/${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}.log")

    fun prepare(dir: String) {
        File(dir).mkdirs()
    }

    fun select(serial: String) {
        selectedSerial = serial
    }

    suspend fun loadSettings(): DeviceSettings = withContext(Dispatchers.IO) { settingsStore.load() }

    suspend fun saveSettings(settings: DeviceSettings) = withContext(Dispatchers.IO) { settingsStore.save(settings) }

    /** Runs [block] while no other block of the same [name] runs. */
    suspend fun <T> runExclusive(name: String, block: suspend () -> T): T = locks.getOrPut(name) { Mutex() }.withLock { block() }

    private fun runnerPath(): String? = System.getProperty("devtool.runner") ?: System.getenv("DEVTOOL_RUNNER")
}
