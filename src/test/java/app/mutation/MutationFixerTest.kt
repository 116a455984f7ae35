/*
 * Tests the connection pool's ignore list and its writing of suggested steps into a unit, through
 * a MutationRunManager built on Rig. The manager's name lambda reads a unit's text from its YAML
 * file, and the edit lambda writes back what the edit returns, so the file is the unit's source.
 * check() runs a one-unit scenario and returns the ended snapshot. applySuggestedStep is then
 * judged against that snapshot and the file's current text.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform.ANDROID
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MutationFixerTest : Rig() {
    private val unit get() = File(dir, "login.yaml")
    private val recorded = CheckResult("smoke__0__login", CheckResult.Recording(listOf(RecordedStep("s1", 1, "- tapOn: Login"))))
    private val fix = FixStep("s1", listOf("- assertVisible: Home"))

    // The unit's text is its file; the editor writes back what the edit returns.
    @Suppress("UNCHECKED_CAST")
    private val manager by lazy {
        // The control's fetch result is cast to the type the manager expects; the unchecked cast
        // is suppressed on the property.
        MutationRunManager(scope, DeviceRunService(), { ui, d -> control.fetchForPlatform(ui.title, d.platform) as Result<StrengthResult> },
            project = ScenarioSource(dir), name = { File(dir, "$it.yaml").takeIf(File::isFile)?.readText() },
            addToIgnoreList = { id, edit -> runCatching { File(dir, "$id.yaml").run { writeText(edit(readText()).getOrThrow()) } } })
    }
    private val fixer get() = manager.connectionPool

    /** The snapshot the manager publishes for a scenario check of the unit, taken with the unit's current text. */
    private suspend fun check(): RunSnapshot {
        // A single unit whose command is the shell's `true`, so the check ends at once with
        // success.
        store.suites.value = listOf(StepSpec("login", command = "true"))
        scenario("smoke", "login")
        // Reset before each launch, so a second check() in the same test starts from an idle
        // manager.
        manager.resetIfIdle()
        manager.launchRun(RunUiState("smoke", "", 1, RunSettings(), false, isScenario = true), RunPlan(listOf(RunPlan.Entry(ANDROID, listOf(device)))), RunRecord())
        // The first published state that is no longer active is the ended check.
        return withTimeout(10_000) { manager.runState.first { it?.isActive == false } }!!
    }

    @Test fun `ignore list is extended and a suggested step written into the unit of a scenario check`() = runBlocking {
        // The file already lists the unit; adding it again doesn't duplicate it, and the existing
        // entry keeps its place before the new step entry.
        File(dir, ".mutation-ignore").writeText("unit\tlogin\n")
        fixer.addToIgnoreList(IgnoreRef("step", "tapOn")).getOrThrow()
        fixer.addToIgnoreList(IgnoreRef("unit", "login")).getOrThrow()
        assertEquals(listOf(IgnoreRef("unit", "login"), IgnoreRef("step", "tapOn")), fixer.readIgnoreListAsync().entries)

        unit.writeText("- launchApp\n  - tapOn: Login\n")
        fixer.applySuggestedStep(check(), recorded, fix).getOrThrow()
        // The suggested line goes right after recorded step s1's line, with the same indent as
        // that line.
        assertEquals("- launchApp\n  - tapOn: Login\n  - assertVisible: Home\n", unit.readText())
    }

    @Test fun `a unit changed since the check is left alone`() = runBlocking {
        unit.writeText("- launchApp\n- tapOn: Login\n")
        val snapshot = check()
        // The file gains a line after the snapshot was taken, so applying the step is refused and
        // the file keeps that line untouched.
        unit.appendText("- back\n")
        val refused = fixer.applySuggestedStep(snapshot, recorded, fix)
        assertEquals("The unit has changed since the check: run it again first.", refused.exceptionOrNull()?.message)
        assertEquals("- launchApp\n- tapOn: Login\n- back\n", unit.readText())
        // A step id absent from the recording is refused with its own message.
        assertEquals("Step s9 isn't in the check's recording.", fixer.applySuggestedStep(check(), recorded, fix.copy(stepId = "s9")).exceptionOrNull()?.message)
    }
}
