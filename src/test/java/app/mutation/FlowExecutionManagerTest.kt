/*
 * Drives the flow execution manager end to end with a stub test runner on one registered Android
 * device. Each flow file is plain text: the stub echoes each line as a passed "✅" step, and "exit:
 * N" makes it exit with N. A test starts a run, then blocks on RunStateStore.suites until the lane
 * reaches the wanted status and log. statusCallback collects the lanes reported as done, and
 * sessionFactory records every connection opened. After each test the scope is cancelled and the
 * two properties are cleared.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class FlowExecutionManagerTest {
    @TempDir lateinit var dir: File
    /**
     * SupervisorJob keeps one failed run from cancelling the others launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val store = RunStateStore()
    /**
     * These lists are written from coroutines on Dispatchers.Default while the test thread reads
     * them, hence the copy-on-write lists.
     */
    private val done = CopyOnWriteArrayList<LaneState>()
    private val connections = CopyOnWriteArrayList<DeviceConnection>()

    @BeforeTest fun setUp() {
        System.setProperty("devtool.runner", File("stubs/test-runner").absolutePath)
        System.setProperty("devtool.dataDir", File(dir, "data").path)
    }

    @AfterTest fun tearDown() {
        scope.cancel()
        listOf("devtool.runner", "devtool.dataDir").forEach { System.clearProperty(it) }
    }

    private fun flow(name: String, vararg lines: String) = File(dir, "$name.yaml").apply { writeText(lines.joinToString("\n")) }.path

    /**
     * The suite store holds the given units, scenario "s" with steps open and login whose "open"
     * step has a per-platform target, and a "dir" step that resolves `${dir}` in commands. When no
     * target applies, fallbackNameProvider supplies com.active.
     */
    private fun manager(vararg units: StepSpec) = FlowExecutionManager(
        scope,
        SuiteStore(
            suites = units.toList(),
            scenarios = listOf(RequestContext("s", "Smoke", listOf("open", "login"), mapOf("open" to ChainStep(unit = "open", target = "ios:com.shop.ios,android:com.shop")))),
            steps = listOf(ChainStep(key = "dir", value = dir.path)),
        ),
        DeviceRunService(),
        store,
        DeviceRegistry(listOf(ConnectedDevice("emu-1", "Pixel", DevicePlatform.ANDROID))),
        fallbackNameProvider = { "com.active" },
        sessionFactory = { DeviceConnection("emu-1").also { connections += it } },
        statusCallback = { done += it },
    )

    /**
     * By default the unit offers two app options separated by '|', and its flow path needs
     * `${dir}` resolved. `$DEVTOOL_RUNNER` is left for the shell to expand.
     */
    private fun unit(id: String, app: String = "com.a|com.b", flow: String = "\${dir}/$id.yaml") =
        StepSpec(id, command = "\"\$DEVTOOL_RUNNER\" test --app $app $flow")

    /**
     * Waits up to 10 s for the first suites map whose lane for id satisfies until, and returns
     * that lane. A timeout throws and fails the test.
     */
    private fun lane(id: String, until: (LaneState) -> Boolean) = runBlocking {
        withTimeout(10_000) { store.suites.first { lanes -> lanes[id]?.let(until) == true } }[id]!!
    }

    private fun ended(id: String) = lane(id) { it.status == LaneStatus.DONE || it.status == LaneStatus.FAILED }

    /**
     * Polls the condition every 20 ms and gives up after 10 s.
     */
    private fun until(done: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!done()) delay(20) } }

    @Test fun `a unit runs through the test runner on the selected device and ends DONE`() {
        flow("login", "tap login", "see home")
        val m = manager(unit("login"))
        m.startRun("login")
        val lane = lane("login") { it.status == LaneStatus.DONE && "✅ see home" in it.log }
        // The stub's header line names the device, the platform and the chosen app; a plain start
        // picks option 0, which is com.a.
        assertEquals(listOf("runner on emu-1 (android) --app=com.a", "✅ tap login", "✅ see home"), lane.log.lines())
        assertEquals(0, lane.exitCode)
        until { done.isNotEmpty() }
        assertEquals(listOf("login"), done.map { it.id })
        // The lane is cleared, and the next start waits until no run is active so the two runs
        // don't overlap on the same lane.
        m.clearStatus("login")
        // Option 1 of `--app com.a|com.b`; an index past the options takes the first, a command without any gives "".
        until { !m.hasActiveRuns }
        m.startRunWithOption("login", 1)
        val option = lane("login") { it.status == LaneStatus.DONE && "✅ see home" in it.log }
        assertEquals(listOf("runner on emu-1 (android) --app=com.b", "✅ tap login", "✅ see home"), option.log.lines())
        assertEquals("com.a", RunOptionResolver.of("x --app com.a|com.b", 5))
        assertEquals("", RunOptionResolver.of("x", 0))
    }

    @Test fun `a restart launches the scenario step's target for the platform, else the active app`() {
        flow("login", "tap login")
        flow("other", "tap")
        val m = manager(unit("login"), unit("other"))
        // login is part of scenario s, whose target for android is com.shop. "other" is in no
        // scenario, so its restart falls back to com.active.
        m.startRun("login", restart = true)
        assertTrue("(android) --app=com.shop\n" in lane("login") { "tap login" in it.log }.log)
        m.startRun("other", restart = true)
        assertTrue("--app=com.active\n" in lane("other") { "tap" in it.log }.log)
    }

    @Test fun `a non-zero exit fails the lane with its code and is not reported`() {
        val m = manager(unit("pay"))
        flow("pay", "tap pay", "exit: 3")
        m.startRun("pay")
        // Waits until the lane has left STARTING and has a log file, then checks that it failed
        // with the stub's exit code.
        val lane = lane("pay") { it.status != LaneStatus.STARTING && it.logPath != null }
        assertEquals(LaneStatus.FAILED, lane.status)
        assertEquals("Exit code: 3", lane.message)
        assertTrue(File(lane.logPath!!).readText().contains("❌"))
        // statusCallback never saw the failed lane.
        assertTrue(done.isEmpty())
    }

    @Test fun `a stop kills the run and marks it stopped, and the next run goes on`() {
        flow("login", "tap login")
        // SLOW prints "started" and then sleeps 30 s, so it is still running when the stop
        // arrives.
        val m = manager(StepSpec("slow", command = SLOW), unit("login"))
        m.startRun("slow")
        lane("slow") { "started" in it.log }
        m.stopRun("slow")
        assertEquals("Stopped by user", ended("slow").message)
        m.startRun("login")
        assertEquals(LaneStatus.DONE, ended("login").status)
        until { !m.hasActiveRuns }
        var draftEnded = false
        // startDraftRun runs a raw command on the `__editor_run__` lane and returns its stop
        // function. The lambda is its end signal, which is awaited below.
        val stop = m.startDraftRun(SLOW) { draftEnded = true }!!
        lane("__editor_run__") { "started" in it.log }
        stop()
        assertEquals("Stopped by user", ended("__editor_run__").message)
        until { draftEnded }
        // Neither stopped run, the unit nor the draft, was reported; only login was.
        assertTrue(done.none { it.id != "login" })
    }

    @Test fun `a command that fails to resolve fails the lane and the check closes its connection`() {
        // No step defines `${missing}`, so resolving the command fails and the lane fails with the
        // unresolved name in its message.
        val m = manager(unit("login", flow = "\${dir}/\${missing}.yaml"))
        m.startRun("login")
        val lane = ended("login")
        assertEquals(LaneStatus.FAILED, lane.status)
        assertTrue("\${missing}" in lane.message, lane.message)
        // prepareRun fails on the same command, and the connection it opened for that check has
        // been closed again.
        assertFalse(m.prepareRun("login").isSuccess)
        assertFalse(connections.last().isOpen)
        // `${appId}` is the active app: the command itself is no target spec.
        val ok = manager(unit("ok", app = "\${appId}")).prepareRun("ok").getOrThrow()
        // `${appId}` resolves to the fallback name. A successful prepare returns the resolved
        // script, the app under test and a connection that is still open.
        assertEquals("\"\$DEVTOOL_RUNNER\" test --app com.active ${dir.path}/ok.yaml", ok.primary.script)
        assertEquals("com.active", ok.appUnderTest)
        assertTrue(ok.connection!!.isOpen)
    }

    private companion object {
        const val SLOW = "echo started; sleep 30"
    }
}
