/*
 * Drives RunStateStore directly, without a controller. Lanes are put, updated and removed. A run
 * is started from chain steps, written through LogWriter and archived on finish, and a chain
 * report goes through the same cycle. The other tests check secret masking on every write path and
 * the cap of 50 entries on both archives.
 */
package app.mutation

import app.mutation.LaneStatus.*
import kotlin.test.*

class RunStateStoreTest {
    // Two steps give the lane keys "0:Login" and "1:Pay"; startRun marks the first RUNNING and the
    // rest PENDING.
    private val steps = listOf(ChainStep(label = "Login"), ChainStep(label = "Pay"))

    @Test fun `lanes, run and chain move through the store into its archives`() {
        val store = RunStateStore()
        // Reads through the TestRunStore interface, so the checks cover what the store exposes to
        // consumers.
        val api: TestRunStore = store
        store.putLane("u", LaneState(id = "u", status = STARTING))
        store.updateLane("u") { it.copy(status = DONE, log = "⏳ ok") }
        assertEquals(DONE, api.suites.value["u"]?.status)
        store.removeLane("u")
        assertTrue(api.suites.value.isEmpty())

        store.startRun("r1", steps)
        assertEquals(mapOf("0:Login" to RUNNING, "1:Pay" to PENDING), api.runState.value!!.lanes.mapValues { it.value.status })
        LogWriter.write(store, "0:Login", "⏳ tap")
        store.putLaneInRun("1:Pay", LaneState(status = DONE, log = "⏳ pay"))
        // Sets the run's status, exit code and summary in one call.
        LogWriter.log(store, FAILED, 5, "1 of 2 passed")
        store.finishRun()
        // finishRun clears the live run and archives it in both runStates and controller.states.
        assertNull(api.runState.value)
        val archived = api.controller.states.value["r1"]!!
        assertEquals("1 of 2 passed", api.runStates.value["r1"]?.summary)
        // Archiving rewrites the "⏳" prefix by lane status: the still-RUNNING Login lane gets "🔲"
        // and the DONE Pay lane gets "✅".
        assertEquals(listOf("🔲 tap", "✅ pay"), archived.lanes.values.map { it.log })
        api.selectRun("r1")
        // selectRun empties runStates, but controller.states keeps the same archived instance.
        assertTrue(api.runStates.value.isEmpty())
        assertSame(archived, api.controller.states.value["r1"])

        store.startChain("c", "Nightly", listOf("s1"))
        store.updateChain { it.copy(steps = it.steps + ("0:s1" to DONE), lanes = mapOf("0:s1" to "⏳ s1")) }
        assertEquals(DONE, api.report.value!!.steps["0:s1"])
        store.finishChain()
        assertNull(api.report.value)
        // Chain lane notes are rewritten the same way when the chain is archived.
        assertEquals("✅ s1", api.controller.settings.value["Nightly"]!!.lanes["0:s1"])
    }

    @Test fun `secrets are scrubbed from lane logs, summaries and chain notes, untouched lanes keep identity`() {
        val store = RunStateStore()
        store.putLane("u", LaneState(log = "login password=hunter2"))
        store.updateLane("u") { it.copy(log = it.log + "\n{\"token\":\"abc123\"}") }
        // The value after "password=" and the JSON token value are masked as "••••", and each key
        // is kept.
        assertEquals("login password=••••\n{\"token\":••••}", store.suites.value["u"]!!.log)

        store.startRun("r", steps)
        val pay = store.runState.value!!.lanes["1:Pay"]
        LogWriter.write(store, "0:Login", "Authorization: Bearer eyJhbGci")
        LogWriter.log(store, FAILED, 1, "failed with api_key=k-123")
        val run = store.runState.value!!
        // Writing one lane leaves every other lane as the same object, so identity shows which
        // lanes are unchanged.
        assertSame(pay, run.lanes["1:Pay"])
        assertEquals("Authorization: Bearer ••••", run.lanes["0:Login"]!!.log)
        assertEquals("failed with api_key=••••", run.summary)

        store.startChain("c", "n", listOf("s"))
        LogWriter.write(store, "n", "profile secret: 's 3'")
        // Chain notes are masked too, including a quoted value that contains a space.
        assertEquals("profile secret: ••••", store.report.value!!.lanes["n"])
    }

    @Test fun `archives keep the newest 50 by name and a re-recorded name moves last`() {
        val store = RunStateStore()
        // Starting a run or chain while one is live archives the previous one. So 52 passes plus
        // the finish calls record r0..r51 and c0..c51, and the cap drops the two oldest.
        repeat(52) { store.startRun("r$it", emptyList()); store.startChain("k", "c$it", emptyList()) }
        store.finishRun()
        store.startRun("r5", emptyList())
        store.finishRun()
        store.finishChain()
        val runs = store.runStates.value.keys
        // r5 is recorded again, so it moves to the end instead of keeping its slot, and r2 stays
        // first.
        assertEquals(listOf(50, "r2", "r5"), listOf(runs.size, runs.first(), runs.last()))
        // Both run archives hold the same keys in the same order.
        assertEquals(runs, store.controller.states.value.keys)
        val chains = store.controller.settings.value.keys
        assertEquals(listOf(50, "c2", "c51"), listOf(chains.size, chains.first(), chains.last()))
    }
}
