/*
 * Runs chains through the shared Rig. Each test writes units and scenarios into the suite store
 * and registers a chain of scenario ids. It then starts the chain through the controller and waits
 * until the controller is idle. Finally it checks the chain's archived state, the status of each
 * step and the output file the chain wrote. Step keys take the form "index:scenarioId".
 */
package app.mutation

import app.mutation.LaneStatus.*
import java.io.File
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class RunControllerTest : Rig() {
    /**
     * Appends a chain to the store's chain list; a profile name that is not in store.devices is
     * reported when the chain starts (see the device config test).
     */
    private fun chain(name: String, vararg ids: String, profile: String? = null) {
        store.chains.value += SuiteStore.Chain(name, steps = ids.toList(), profile = profile)
    }

    /**
     * Reads the finished chain from the controller's settings archive; getValue throws when the
     * chain was never archived, so a missing archive fails the test.
     */
    private fun chainState(name: String) = runs.controller.settings.value.getValue(name)
    /**
     * Reads an archived run by scenario id, since each scenario's run is archived under that id.
     */
    private fun archived(id: String) = runs.runStates.value.getValue(id)

    @Test fun `chain runs its scenarios one by one, a state per target, an output file`() = runBlocking {
        unit("open", "launchApp")
        unit("login", "tapOn: Login")
        scenario("start", "open")
        scenario("signIn", "login")
        chain("smoke", "start", "signIn")
        assertTrue(control.startRun("smoke"))
        // While "smoke" is running, a second chain start and a single-session start are both
        // refused.
        assertFalse(control.startRun("smoke") || control.startSession("start"))
        idle()
        assertEquals(mapOf("0:start" to DONE, "1:signIn" to DONE), chainState("smoke").steps)
        // The output file holds one "scenario: STATUS" line per step, in chain order.
        assertEquals("start: DONE\nsignIn: DONE\n", File(chainState("smoke").outputPath!!).readText())
    }

    @Test fun `a scenario that can't start fails its target and ends the chain, cancel stops it`() = runBlocking {
        unit("login", command = "echo \${user}")
        unit("wait", command = "echo go; sleep 20")
        scenario("needsUser", "login")
        scenario("slow", "wait")
        chain("data", "needsUser", "slow")
        chain("long", "slow")
        control.startRun("data")
        idle()
        // needsUser fails before it runs because ${user} has no value, and the chain stops there,
        // leaving slow PENDING.
        assertEquals(mapOf("0:needsUser" to FAILED, "1:slow" to PENDING), chainState("data").steps)
        assertEquals("No value for \${user} in login", chainState("data").lanes["0:needsUser"])

        control.startRun("long")
        // Waits until the unit has printed "go", so the cancel lands while the shell command
        // sleeps.
        until { it.lanes["0:wait"]?.log == "go" }
        control.cancelRun()
        // Cancelling marks the current step FAILED and archives that scenario's run with the
        // summary "Stopped by user".
        assertEquals(FAILED to "Stopped by user", chainState("long").steps["0:slow"] to archived("slow").summary)
        // Starting "data" again succeeds, so the cancel left the controller free for a new run.
        assertTrue(control.startRun("data"))
        idle()
        // A failure reason follows the status in parentheses.
        assertEquals("needsUser: FAILED (No value for \${user} in login)\n", File(chainState("data").outputPath!!).readText())
    }

    @Test fun `a device config profile is applied around the run, a missing one or device reported`() = runBlocking {
        // Seeds the device-tool state with animations set to 1, so the test can see the profile
        // override it during the run and restore it afterwards.
        val setting = File(dir, "state/emu-1/animations").apply { parentFile.mkdirs(); writeText("1\n") }
        unit("probe", command = "DEVTOOL_STUB_STATE=$dir/state ${System.getProperty("devtool.adb")} -s emu-1 shell settings get animations")
        store.devices.value = listOf(SuiteStore.DeviceProfile("fast", mapOf("animations" to "0", "locale" to "de")))
        scenario("fastRun", "probe", tag = "fast")
        chain("smoke", "fastRun")
        chain("broken", "fastRun", profile = "gone")
        control.startRun("smoke")
        idle()
        // The probe reads the setting while the profile is applied, so it sees 0.
        assertTrue(archived("fastRun").lanes.getValue("0:probe").log.startsWith("0\n"))
        // Afterwards animations is back to 1, and locale, which had no prior value, is not left
        // behind.
        assertEquals("1\n" to false, setting.readText() to File(dir, "state/emu-1/locale").exists())
        assertEquals("⚙ Device config \"fast\" applied on Pixel\n⚙ Device config \"fast\" restored", chainState("smoke").lanes["fastRun"])

        control.startRun("broken")
        idle()
        // An unknown profile is reported under the chain's own name rather than under a step key.
        assertEquals("Device config profile is missing or was deleted.", chainState("broken").lanes["broken"])
        // With no device selected, a scenario tagged with a profile fails to start, and the
        // message names the profile.
        devices.selectedDevice.value = null
        control.startSession("fastRun")
        idle()
        assertEquals("Select a device before running with device config \"fast\".", run.summary)
    }
}
