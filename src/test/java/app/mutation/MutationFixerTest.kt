package app.mutation

import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class MutationFixerTest {
    @TempDir lateinit var dir: File
    private val unit get() = File(dir, "login.yaml")
    private val recorded = CheckResult("login", CheckResult.Recording(listOf(RecordedStep("s1", 1, "- tapOn: Login"))))
    private val fix = FixStep("s1", listOf("- assertVisible: Home"))

    // The unit's text is its file; the editor writes back what the edit returns.
    private val fixer by lazy {
        MutationFixer(ScenarioSource(dir), { File(dir, "$it.yaml").takeIf(File::isFile)?.readText() }, { id, edit ->
            runCatching { File(dir, "$id.yaml").run { writeText(edit(readText()).getOrThrow()) } }
        }, Dispatchers.IO)
    }

    /** The snapshot of a chain check of the unit, taken with the unit's current text. */
    private fun check(): RunSnapshot {
        val store = SuiteStore(listOf(StepSpec("login", command = "true")), chains = listOf(SuiteStore.Chain("c1", steps = listOf("login"))))
        val result = ChainResolver({ store }, { ChainRegistry.ChainContext(it) { null } }, ::platformLabel).resolveUnit("c1", DevicePlatform.ANDROID)
        return RunSnapshot("r1", "c1", "", 0, "c1", RunKind.CHAIN, fixer.mapUnitsByName(result.getOrThrow()), emptyList(), emptyList())
    }

    @Test fun `ignore list is extended and a suggested step written into the checked unit`() = runBlocking {
        File(dir, ".mutation-ignore").writeText("unit\tlogin\n")
        fixer.addToIgnoreList(IgnoreRef("step", "tapOn")).getOrThrow()
        fixer.addToIgnoreList(IgnoreRef("unit", "login")).getOrThrow()
        assertEquals(listOf(IgnoreRef("unit", "login"), IgnoreRef("step", "tapOn")), fixer.readIgnoreListAsync().entries)

        unit.writeText("- launchApp\n  - tapOn: Login\n")
        fixer.applySuggestedStep(check(), recorded, fix).getOrThrow()
        assertEquals("- launchApp\n  - tapOn: Login\n  - assertVisible: Home\n", unit.readText())
    }

    @Test fun `a unit changed since the check is left alone`() = runBlocking {
        unit.writeText("- launchApp\n- tapOn: Login\n")
        val snapshot = check()
        unit.appendText("- back\n")
        val refused = fixer.applySuggestedStep(snapshot, recorded, fix)
        assertEquals("The unit has changed since the check: run it again first.", refused.exceptionOrNull()?.message)
        assertEquals("- launchApp\n- tapOn: Login\n- back\n", unit.readText())
        assertEquals("Step s9 isn't in the check's recording.", fixer.applySuggestedStep(check(), recorded, fix.copy(stepId = "s9")).exceptionOrNull()?.message)
    }
}
