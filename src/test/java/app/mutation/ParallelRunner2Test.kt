/*
 * Tests ParallelRunner2, which runs several tests at once through DeviceRunService and files each
 * one as a lane in RunStateStore. The runner is started inside runBlocking, and after each test
 * its child coroutines are cancelled so runBlocking can return. runTests returns exit codes in the
 * order of its input. Lanes are read from the store by run name once they have an end time.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.*
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.flow.*
import org.junit.jupiter.api.io.TempDir

class ParallelRunner2Test {
    @TempDir lateinit var dir: File
    private val service = DeviceRunService()
    private val store = RunStateStore()

    @BeforeTest fun setUp() {
        System.setProperty("devtool.runner", File("stubs/test-runner").absolutePath)
        System.setProperty("devtool.dataDir", File(dir, "data").path)
    }

    /**
     * createTempFile gives each flow a unique name, so one test can write many flows in the same
     * folder.
     */
    private fun flow(vararg lines: String) = listOf(File.createTempFile("run", ".yaml", dir).apply { writeText(lines.joinToString("\n")) }.path)

    /**
     * Waits up to 10 s for the named lane to get an end time.
     */
    private suspend fun ended(name: String) = withTimeout(10_000) { store.suites.first { it[name]?.endedAt != null } }.getValue(name)

    private fun withRunner(block: suspend CoroutineScope.(ParallelRunner2) -> Unit) = runBlocking {
        ParallelRunner2(this, service, store, "com.shop").also { it.run() }.let { block(it) }
        coroutineContext.cancelChildren()
    }

    @Test fun `tests run as labelled lanes on their run names`() = withRunner { runner ->
        val shape = DeviceLaneShape.fromDevice(ConnectedDevice("emulator-5554", "Pixel", ANDROID))
        val ios = ParallelRunNames.runName(IOS, physical = true)
        val codes = runner.runTests(listOf(TestSpec(shape.childRunKey, flow("tap Login"), ANDROID, shape.tag), TestSpec(ios, flow("exit: 3"), IOS, physical = true)))
        assertEquals(listOf(0, 3), codes)
        // The lane's message is the app passed to the runner, com.shop.
        val android = ended("__parallel_run___dev_emulator_5554")
        assertEquals(listOf(LaneStatus.DONE, "🤖 emulator-5554", "com.shop"), listOf(android.status, android.tag, android.message))
        val iphone = ended("__parallel_run___ios_physical")
        assertEquals(listOf(LaneStatus.FAILED, 3, "iOS"), listOf(iphone.status, iphone.exitCode, iphone.tag))
    }

    @Test fun `exit codes come back in test order while runs overlap`() = withRunner { runner ->
        val exits = async(start = UNDISPATCHED) { service.logs.take(3).map { it.laneId }.toList() }
        // 10,000 steps make the first test finish last while the others run alongside it.
        val slow = flow(*Array(10_000) { "tap $it" }, "exit: 7")
        val codes = runner.runTests(listOf(TestSpec("slow", slow, ANDROID), TestSpec("fast", flow("exit: 2"), IOS), TestSpec("none", listOf("nofile"), IOS)))
        // The stub gives 66 for a missing flow file. The codes still follow input order even
        // though slow ended last, as the last log event shows.
        assertEquals(listOf(7, 2, 66), codes)
        assertEquals("slow", withTimeout(10_000) { exits.await() }.last())
    }

    @Test fun `a run whose exit comes before its output still gets its lane`() = withRunner { runner ->
        // A subscriber that takes no line keeps the output buffer full, so the run's lines are dropped and only its exit comes.
        launch(start = UNDISPATCHED) { service.output.collect { awaitCancellation() } }
        // A direct run of 1100 lines fills the output buffer that the idle subscriber never
        // drains.
        service.runCommand("seq 1100", null, ANDROID)
        assertEquals(listOf(2), runner.runTests(listOf(TestSpec("short", flow("exit: 2"), IOS, "Short"))))
        val lane = ended("short")
        assertEquals(listOf(LaneStatus.FAILED, 2, "Short", "com.shop"), listOf(lane.status, lane.exitCode, lane.tag, lane.message))
    }

    @Test fun `a name resolves only while its run is pending`() = withRunner { runner ->
        val name = ParallelRunNames.runName(ANDROID, physical = false)
        runner.runTests(listOf(TestSpec(name, flow("exit: 0"), ANDROID)))
        assertEquals(0, ended(name).exitCode)
        // The name's run has ended, so a direct runOn under the same name is not tied to the lane;
        // its exit 5 goes back to the caller only.
        assertEquals(5, service.runOn(name, flow("exit: 5"), 1, false, ANDROID, emptyList(), false, 0, false, null))
        runner.runTests(listOf(TestSpec("later", flow("exit: 0"), ANDROID)))
        ended("later") // its events come after the direct run's, so those were handled
        // The lane still holds its own exit 0, unchanged by the direct run.
        assertEquals(0, store.getLane(name)?.exitCode)
        runner.runTests(listOf(TestSpec(name, flow("exit: 4"), ANDROID)))
        // A new run under the name makes it pending again, so this time the lane picks up exit 4.
        withTimeout(10_000) { store.suites.first { it[name]?.exitCode == 4 } }
    }
}
