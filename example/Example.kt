/*
 * Reads a JSON project from the path in the first argument and wires one shared suite store,
 * device registry, run service and run state store into each manager. It then runs a unit run, a
 * scenario session, a chain, a strength check and an accessibility scan, one after another,
 * printing what each leaves behind. Each run is started and then polled through the shared state
 * until it ends, so the next one starts only once the state has settled. All managers launch their
 * work in one supervisor scope, which is cancelled at the end.
 */
package app.example

import app.mutation.AccessibilityRunHook
import app.mutation.ChainStep
import app.mutation.DeviceConnection
import app.mutation.DeviceRegistry
import app.mutation.DeviceRunService
import app.mutation.ExecutionOptions
import app.mutation.FlowExecutionManager
import app.mutation.LaneState
import app.mutation.MutationHistory
import app.mutation.MutationRunManager
import app.mutation.OutputSink
import app.mutation.RequestContext
import app.mutation.RunController
import app.mutation.RunPlan
import app.mutation.RunRecord
import app.mutation.RunSettings
import app.mutation.RunStateStore
import app.mutation.RunUiState
import app.mutation.SessionFactory
import app.mutation.StepSpec
import app.mutation.SuiteStore
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The example's input: a device and a project (units, steps, scenarios, chains, device config profiles). */
@Serializable
private class Project(
    val device: Device,
    val units: List<StepSpec>,
    val steps: List<ChainStep>,
    val scenarios: List<RequestContext>,
    val chains: List<SuiteStore.Chain>,
    val profiles: List<SuiteStore.DeviceProfile>,
) {
    @Serializable
    class Device(val serial: String, val name: String, val platform: DevicePlatform)
}

/** Does the caller's part: creates the top-level classes from the project file and runs each kind of job once. */
fun main(args: Array<String>): Unit = runBlocking {
    val project = Json.decodeFromString<Project>(File(args[0]).readText())
    val device = ConnectedDevice(project.device.serial, project.device.name, project.device.platform)
    // SupervisorJob keeps one failed job from cancelling the others launched in this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val store = SuiteStore(project.units, project.scenarios, project.steps, project.chains, project.profiles)
    val devices = DeviceRegistry(listOf(device))
    val service = DeviceRunService()
    val state = RunStateStore()
    // Opens a connection for whichever device is selected at the time of the call; with none
    // selected the serial is null.
    val connect = { DeviceConnection(devices.selectedDevice.value?.serial) }

    val units = FlowExecutionManager(scope, store, service, state, devices, { "com.shop.app" }, { store.suites.value }, sessionFactory = connect)
    units.startRun("login")
    // A lane counts as finished once its end time is set.
    until { state.getLane("login")?.endedAt != null }
    println("Unit run: ${lane(state.getLane("login")!!)}")

    val controller = RunController(
        scope, store, service, state, devices, ExecutionOptions { store.devices.value }, RunSettings(), { "com.shop.app" },
        SessionFactory(), { true }, OutputSink { println("   | $it") }, { store.suites.value }, platformProvider = connect,
    )
    controller.startSession("checkout")
    until { !controller.isRunning() }
    println("Scenario run: ${state.runState.value?.status} ${state.runState.value?.summary}")
    state.runState.value?.lanes?.forEach { (key, lane) -> println("  $key: ${lane(lane)}") }
    controller.flushLog()

    controller.startRun("nightly")
    until { !controller.isRunning() }
    state.controller.settings.value.values.lastOrNull()?.let { chain -> println("Chain run: ${chain.steps}, output ${chain.outputPath}") }
    File(AppPaths.dataDir, "reports").listFiles()?.sorted()?.forEach { println("Report: $it") }

    val checks = MutationRunManager(scope, service, { ui, _ -> units.prepareRun(ui.title) }, history = MutationHistory.forDataDir())
    val ui = RunUiState("login", "Log in", 1, RunSettings(), false)
    // A plan with one entry: the example device under its own platform.
    checks.launchRun(ui, RunPlan(listOf(RunPlan.Entry(device.platform, listOf(device)))), RunRecord())
    // A null run state keeps the loop waiting, since only an explicit false ends it.
    until { checks.runState.value?.isActive == false }
    checks.runState.value?.let { println("Strength check: ${it.status} passed ${it.passCount} failed ${it.failCount} ${it.error.orEmpty()}") }

    val hook = AccessibilityRunHook(scope, { true }, { _, message -> println(message) })
    hook.runScan("Home", "Home screen", "a11y", "example", device)
    // A fixed wait, not a poll, so reports written after it are not listed.
    delay(500)
    File(AppPaths.dataDir, "accessibility/example").listFiles()?.forEach { println("Accessibility report: $it") }
    // This scope is not a child of runBlocking, so its leftover work is stopped here explicitly.
    scope.cancel()
}

/**
 * trim drops the trailing space when the message is empty, giving for example "DONE (exit 0)".
 */
private fun lane(lane: LaneState) = "${lane.status} (exit ${lane.exitCode}) ${lane.message}".trim()

private suspend fun until(done: () -> Boolean) {
    // Checks up to 300 times, 100 ms apart, so it waits roughly 30 seconds before giving up.
    repeat(300) { if (done()) return; delay(100) }
    error("timed out")
}
