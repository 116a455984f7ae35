/*
 * Rig sets up a project for the controller tests. It provides a temp directory, a registry with
 * one Android device, a suite store, a run-state store and a RunController wired to them. Helpers
 * write units and scenarios and wait on the controller. ScenarioRunnerTest uses it to run single
 * scenarios: steps in order, the first failing step ending the run, and one run at a time with
 * stop handling.
 */
package app.mutation

import app.mutation.LaneStatus.*
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.io.TempDir

/** A project on the stand-ins, run through a [RunController]. */
open class Rig {
    /**
     * Holds the unit flow files, the data directory where reports land, and the device-tool state.
     */
    @TempDir lateinit var dir: File
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; tearDown cancels the scope
     * and joins it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val device = ConnectedDevice("emu-1", "Pixel", ANDROID)
    val devices = DeviceRegistry(listOf(device))
    val store = SuiteStore()
    val runs = RunStateStore()
    val out = CopyOnWriteArrayList<String>()
    /**
     * Built on first use, which is inside a test body after setUp has set the properties.
     */
    val control by lazy {
        RunController(scope, store, DeviceRunService(), runs, devices, ExecutionOptions { store.devices.value }, RunSettings(),
            { "com.shop" }, SessionFactory(), { false }, OutputSink { out += it }, stepsProvider = { store.suites.value })
    }
    /**
     * Ordered to match the values set in setUp; tearDown clears the same names.
     */
    private val props = listOf("runner", "adb", "dataDir", "env.DEVTOOL_STUB_STATE").map { "devtool.$it" }

    @BeforeTest fun setUp() {
        // Value i goes to props[i]: the runner and device-tool paths under stubs/, the data
        // directory, and the state directory passed as the DEVTOOL_STUB_STATE environment value.
        listOf("stubs/test-runner", "stubs/device-tool", "$dir/data", "$dir/state").forEachIndexed { i, v -> System.setProperty(props[i], File(v).absolutePath) }
        // Gives units a ${dir} value, so their commands can find the flow files.
        store.steps.value = listOf(ChainStep(key = "dir", value = dir.path))
    }

    // Joined, so that no check is still being kept in the folder that is deleted next.
    @AfterTest fun tearDown() {
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        props.forEach(System::clearProperty)
    }

    /** A unit: the flow [lines] through the test-runner, or a shell [command]. */
    fun unit(id: String, vararg lines: String, command: String? = null) {
        // The flow file is written even for command units; only the default command reads it.
        File(dir, "$id.yaml").writeText(lines.joinToString("\n"))
        // The default command runs the runner on <dir>/<id>.yaml; ${dir} comes from the step value
        // set in setUp, and $DEVTOOL_RUNNER is left for the shell.
        store.suites.value += StepSpec(id, command = command ?: "\"\$DEVTOOL_RUNNER\" test \${dir}/$id.yaml")
    }

    fun scenario(id: String, vararg units: String, tag: String? = null, watchers: List<String> = emptyList()) {
        // Each unit becomes a ChainStep labelled with its own id, and the scenario id also serves
        // as its name.
        store.scenarios.value += RequestContext(id, id, units.toList(), units.associateWith { ChainStep(unit = it, label = it) },
            tag = tag, watchers = watchers.map { RequestContext.WatcherSelection(it) })
    }

    /**
     * Suspends until a live run satisfies check, skipping null states, and fails after 10 seconds.
     */
    suspend fun until(check: (RunState) -> Boolean) = withTimeout(10_000) { runs.runState.first { it != null && check(it) } }
    /**
     * Polls every 20 ms until the controller is no longer running, with the same 10-second limit.
     */
    suspend fun idle() = withTimeout(10_000) { while (control.isRunning()) delay(20) }
    val run get() = runs.runState.value!!
    /**
     * Expects exactly one report file; single() throws if there are none or several.
     */
    val report get() = File(dir, "data/reports").listFiles()!!.single().readText()
}

class ScenarioRunnerTest : Rig() {
    @Test fun `scenario runs its steps in order, logs its summary, writes its report`() = runBlocking {
        unit("open", "launchApp")
        unit("login", "tapOn: Login")
        scenario("smoke", "open", "login")
        assertTrue(control.startSession("smoke"))
        idle()
        // Reads lane statuses, then the run status, then an empty summary for a passing run.
        assertEquals(listOf(DONE, DONE, DONE, ""), run.lanes.values.map { it.status } + run.status + run.summary)
        // A lane log starts with the runner and device line, then the step's progress, then the
        // accessibility note.
        assertEquals("runner on emu-1 (android)\n⏳ tapOn: Login\n✅ tapOn: Login\n♿ Accessibility report skipped (accessibility plugin not enabled)",
            run.lanes.getValue("1:login").log)
        assertTrue("✅ launchApp" in out && "\"status\": \"DONE\"" in report && "\"deviceSelection\": \"Pixel\"" in report)
        // fetchForPlatform returns a Result holding a StrengthResult; its last command is login's,
        // with ${dir} filled in.
        val check = (control.fetchForPlatform("smoke", ANDROID) as Result<*>).getOrThrow() as StrengthResult
        assertEquals("\"\$DEVTOOL_RUNNER\" test $dir/login.yaml", check.commands.last())
    }

    @Test fun `a failing step ends the run with its name and exit code`() = runBlocking {
        unit("open", "launchApp")
        unit("login", "tapOn: Login", "exit: 3")
        unit("pay", "tapOn: Pay")
        scenario("smoke", "open", "login", "pay")
        control.startSession("smoke")
        idle()
        // The step after the failure stays PENDING.
        assertEquals(listOf(DONE, FAILED, PENDING, FAILED), run.lanes.values.map { it.status } + run.status)
        // The lane message carries the exit code, and the run summary names the failed unit.
        assertEquals("Exit code: 3" to "Failed: login", run.lanes.getValue("1:login").message to run.summary)
        assertTrue("\"failureMessage\": \"login\"" in report && "\"status\": \"FAILED\"" in report)
    }

    @Test fun `one run at a time, a stop ends it as stopped by user unless a newer run came`() = runBlocking {
        unit("wait", command = "echo go; sleep 20")
        scenario("slow", "wait")
        // Runs two rounds to show that a reset leaves the controller ready for a new session.
        repeat(2) {
            assertTrue(control.startSession("slow"))
            assertFalse(control.startSession("slow"))
            until { it.lanes["0:wait"]?.log == "go" }
            assertEquals(RUNNING to "", run.status to run.summary)
            // resetSession makes isRunning false at once, so the next round can start.
            control.resetSession()
            assertFalse(control.isRunning())
        }
        // The first round's stop is overtaken by the newer run, so this summary belongs to the
        // second run.
        until { it.summary == "Stopped by user" }
        // The stopped lane ends FAILED with the message "Stopped".
        assertEquals(FAILED to "Stopped", run.lanes.getValue("0:wait").let { it.status to it.message })
    }
}
