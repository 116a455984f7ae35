/*
 * Tests MutationRunManager running unit and chain checks through the stub test runner on one
 * tracked Android device. Units are prepared by a FlowExecutionManager and chains by a
 * ChainResolver; both open their connections through connect(), so every connection is recorded.
 * Tests launch a check, wait for the recorder or the state flows, and then assert on status,
 * history, run logs and whether every connection is closed. The scope is cancelled and joined
 * before the temp folder goes away.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.reflect.KVisibility
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.io.TempDir

class MutationRunManagerTest {
    @TempDir lateinit var dir: File
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val device = ConnectedDevice("emu-1", "Pixel", ANDROID)
    /**
     * tracksDevices marks this single-device plan as one whose devices the manager follows.
     */
    private val plan = RunPlan(listOf(RunPlan.Entry(ANDROID, listOf(device))), tracksDevices = true)
    private val opened = CopyOnWriteArrayList<DeviceConnection>()

    @BeforeTest fun setUp() {
        System.setProperty("devtool.runner", File("stubs/test-runner").absolutePath)
        System.setProperty("devtool.dataDir", File(dir, "data").path)
    }

    // Joined, so that no check is still being kept in the folder that is deleted next.
    @AfterTest fun tearDown() {
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        listOf("devtool.runner", "devtool.dataDir").forEach(System::clearProperty)
    }

    /**
     * `${app}` is resolved by the "app" step to com.a; the flow file is written as a side effect
     * of building the command.
     */
    private fun flow(name: String, text: String) = "\"\$DEVTOOL_RUNNER\" test --app \${app} " + File(dir, name).apply { writeText(text) }
    private fun connect() = DeviceConnection(device.serial).also { opened += it }

    /**
     * history is where checks are kept, block is the reason reported to the manager, and gate,
     * when given, holds every fetch until it is counted down.
     */
    private fun manager(history: MutationHistory? = null, block: String? = null, gate: CountDownLatch? = null): MutationRunManager {
        val store = SuiteStore(
            listOf(StepSpec("login", command = flow("a.yaml", "tap: Login")), StepSpec("pay", command = flow("b.yaml", "exit: 3")),
                StepSpec("slow", command = "sleep 20")),
            steps = listOf(ChainStep(key = "app", value = "com.a")),
            chains = listOf(SuiteStore.Chain("c1", steps = listOf("login", "pay"))),
        )
        // An empty fallback name here, so every app must come from the `${app}` step.
        val units = FlowExecutionManager(scope, store, DeviceRunService(), RunStateStore(), DeviceRegistry(listOf(device)), { "" }, sessionFactory = ::connect)
        val chains = ChainResolver({ store }, { ChainRegistry.ChainContext(it, ::connect) }, ::platformLabel)
        return MutationRunManager(scope, DeviceRunService(), { ui, d ->
            gate?.await()
            // Chain checks resolve the chain per platform; unit checks reuse
            // FlowExecutionManager.prepareRun.
            if (ui.isChain) chains.resolveUnit(ui.title, d.platform) else units.prepareRun(ui.title)
        }, history = history, blockReason = { block })
    }

    /**
     * Any id starting with 'c' is launched as a chain check.
     */
    private fun MutationRunManager.launch(id: String, plan: RunPlan = this@MutationRunManagerTest.plan) =
        launchRun(RunUiState(id, "Check $id", 1, RunSettings(), false, isChain = id.startsWith("c")), plan, RunRecord())

    // The recorder gets an ended check after its status and history are written.
    private suspend fun MutationRunManager.ended(id: String) = withTimeout(10_000) { recorder.view.first { it?.targetId == id } }.let { runState.value!! }
    private suspend fun MutationRunManager.error() = withTimeout(10_000) { state.first { it?.error != null } }!!.error
    /**
     * Waits until at least one connection has been opened and every opened one is closed.
     */
    private suspend fun allClosed() = withTimeout(5_000) { while (opened.isEmpty() || opened.any { it.isOpen }) delay(10) }

    @Test fun `unit and chain checks run their commands on the device and are kept`() = runBlocking {
        val history = MutationHistory.forDataDir()
        val manager = manager(history)
        manager.launch("login")
        val done = manager.ended("login")
        assertEquals(listOf(RunStatus.DONE, RunKind.UNIT, 1, 1), listOf(done.status, done.kind, done.passCount, done.devices.single().passed))
        // A caller outside this module creates the chain check as this test does.
        assertEquals(KVisibility.PUBLIC, ChainResolver::class.visibility)
        manager.launch("c1")
        val failed = manager.ended("c1")
        // c1 runs login and then pay; pay exits 3, which gives one pass, one failure and a FAILED
        // check.
        assertEquals(listOf(RunStatus.FAILED, 1, 1, "1 run(s) failed"), listOf(failed.status, failed.passCount, failed.failCount, failed.error))
        assertEquals(listOf("DONE", "FAILED"), history.getAllChecks().map { it.status })
        allClosed()
        assertEquals(2, opened.size)
        // Three run logs carry the header: login's own check, plus login and pay inside the chain.
        assertEquals(3, File(dir, "data/runs").walk().count { it.isFile && "runner on emu-1 (android) --app=com.a" in it.readText() })
    }

    @Test fun `cancel stops the command, ends CANCELLED and keeps the check pending`() = runBlocking {
        val history = MutationHistory.forDataDir()
        val manager = manager(history)
        manager.launch("slow")
        // A published stage means the command has started, so the cancel hits a running process.
        withTimeout(10_000) { manager.runState.first { it?.stage != null } }
        manager.cancelRun()
        assertEquals(RunStatus.CANCELLED, manager.ended("slow").status)
        // The cancelled check stays in history with no end time, which makes it pending.
        assertNull(history.getChecks("slow").single().finishedAt)
        allClosed()
    }

    @Test fun `a block reason, no device or a failed check is shown and its connections are closed`() = runBlocking {
        // The block reason is already the error right after launch returns, and it is reported as
        // the error unchanged.
        manager(block = "A recording is running").run { launch("login"); assertEquals("A recording is running", state.value?.error) }
        val manager = manager()
        manager.launch("login", RunPlan(emptyList()))
        assertEquals("Pick a device", manager.state.value?.error)
        // With no device nothing is connected.
        assertEquals(0, opened.size)
        manager.launch("c2")
        // An unknown chain fails in the fetch, so its error arrives asynchronously and is awaited.
        assertEquals("No chain c2", manager.error())
        // The second entry has no device, so the first entry's check is closed again.
        manager.launch("login", RunPlan(plan.entries + RunPlan.Entry(IOS, emptyList())))
        manager.error()
        allClosed()
        assertEquals(2, opened.size)
        assertNull(manager.runState.value)
    }

    @Test fun `a check replaced while connecting closes its connection and publishes nothing`() = runBlocking {
        val gate = CountDownLatch(1)
        val manager = manager(gate = gate)
        manager.launch("login")
        // The launch is still held at the gate when another selection replaces it; releasing the
        // gate lets that stale check finish connecting.
        manager.showSelection("Other", "", 1)
        gate.countDown()
        allClosed()
        assertEquals("Other", manager.state.value?.title)
        // The stale check closed its connection, and neither its state nor a run state was
        // published.
        assertNull(manager.runState.value)
    }
}
