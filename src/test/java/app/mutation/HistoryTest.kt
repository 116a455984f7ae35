/*
 * Checks that both history stores write JSON under a temp location and read it back the same from
 * a fresh instance. Mutation history is kept per target under the data dir; flow-run history is
 * kept in a workspace and capped per flow. The data dir property is set and cleared around each
 * test.
 */
package app.mutation

import java.io.File
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class HistoryTest {
    @TempDir lateinit var dir: File

    @BeforeTest fun setUp() { System.setProperty("devtool.dataDir", dir.path) }

    @AfterTest fun tearDown() { System.clearProperty("devtool.dataDir") }

    /**
     * An entry with a null end time counts as pending.
     */
    private fun check(target: String, start: Long, end: Long? = null, passes: Int = 1) =
        HistoryEntry(target, "check", "UNIT", "DONE", start, end, passes, 0)

    @Test fun `mutation history persists per target and reads back with the latest pending`() {
        val history = MutationHistory.forDataDir()
        // a@1, b@2 and b@5 are all open, and b@2 is the one findLatestPending returns; b@5 has
        // zero passes.
        listOf(check("a", 1), check("a", 3, 4), check("b", 2), check("b", 5, passes = 0)).forEach { history.add(it) }
        // Per AppPaths.dirFor, the '/' in "x/y" becomes '_' in the folder name.
        MutationHistory.forTarget("x/y").add(check("a", 9))
        assertTrue(File(dir, "targets/x_y/mutation_history.json").isFile)

        val back = MutationHistory.forDataDir()
        assertEquals(listOf(check("a", 1), check("a", 3, 4)), back.getHistory("a"))
        assertEquals(listOf(1L, 3L), back.getChecks("a").map { it.startedAt })
        assertEquals(check("b", 2), back.findLatestPending())
    }

    @Test fun `flow runs keep the newest limit per flow and return the evicted`() {
        val history = FlowRunHistory.forWorkspace(dir.path)
        val run = { id: String, n: Int -> FlowRun(id, "run$n", n.toLong(), null, 0) }
        // The cap is 50 runs per flow: the first 50 appends evict nothing, while the 51st and 52nd
        // return f1 and f2. Flow g is counted apart.
        val evicted = (1..52).map { history.append(run("f", it)) }
        history.append(run("g", 1))
        assertEquals(List(50) { emptyList<FlowRun>() } + listOf(listOf(run("f", 1)), listOf(run("f", 2))), evicted)

        val back = FlowRunHistory.forWorkspace(dir.path)
        assertEquals((3..52).map { run("f", it) }, back.getRunsFor("f"))
        // clearRuns returns the runs it removed, and the removal persists for the next instance.
        assertEquals(listOf(run("g", 1)), back.clearRuns("g"))
        assertEquals(emptyList(), FlowRunHistory.forWorkspace(dir.path).getRunsFor("g"))
    }
}
