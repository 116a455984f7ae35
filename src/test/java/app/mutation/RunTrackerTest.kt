/*
 * Drives RunTracker with a settable clock, a list that collects completion events and two resolver
 * lambdas. The first lambda maps a report to a PASSED outcome named after its item. The second
 * records its arguments and returns a FAILED "Cart" outcome. The tests check that finish emits
 * exactly one RunCompleted and how its result is chosen.
 */
package app.mutation

import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.RunResult
import kotlin.test.Test
import kotlin.test.assertEquals

class RunTrackerTest {
    private val events = mutableListOf<AppEvent.RunCompleted>()
    private var now = 1000L
    /**
     * Holds the keys and start time that the second resolver received.
     */
    private var asked: Any? = null

    /**
     * threshold is compared with the number of reported cases; the precedence test shows its
     * effect.
     */
    private fun tracker(threshold: Int) = RunTracker(threshold, { now }, { events += it }, { _, r -> listOf(CaseOutcome(r.itemName, CaseStatus.PASSED, 0, 0)) }) { keys, start ->
        asked = keys to start
        listOf(CaseOutcome("Cart", CaseStatus.FAILED, start, 0))
    }

    private fun RunTracker.report(item: String, status: LaneStatus = LaneStatus.DONE, at: Long = 2000) = record(CaseReport("Pixel", item, status, at))

    @Test fun `finish emits one completion with unreported cases resolved`() {
        val t = tracker(3)
        t.report("Login", at = 3000)
        t.report("Search")
        now = 7000
        // The duration is now minus the earliest report time: 7000 − 2000 = 5000.
        t.finish(forceFailed = true, aborted = false)
        // A report and a finish after the first finish emit nothing, as events.single() shows.
        t.report("Cart")
        t.finish(forceFailed = false, aborted = true)
        val e = events.single()
        // forceFailed makes the result FAILED even though both reported cases passed.
        assertEquals(listOf(RunResult.FAILED, 2, 0, 5000L), listOf(e.result, e.passedCount, e.failedCount, e.durationMs))
        assertEquals(listOf("Login", "Search", "Cart"), e.lanes.map { it.caseId })
        // The resolver gets the device/item pairs already reported and the earliest report time.
        assertEquals(setOf("Pixel" to "Login", "Pixel" to "Search") to 2000L, asked)
    }

    @Test fun `completion precedence is FAILED then ABORTED then forced FAILED then PASSED`() {
        fun result(threshold: Int, statuses: List<LaneStatus>, forced: Boolean = false, aborted: Boolean = false): RunResult {
            events.clear()
            // Reports each status as case c0, c1, and so on, then finishes once.
            tracker(threshold).apply { statuses.forEachIndexed { i, s -> report("c$i", s) } }.finish(forced, aborted)
            return events.single().result
        }
        // A FAILED lane wins over both abort and force.
        assertEquals(RunResult.FAILED, result(3, listOf(LaneStatus.FAILED), forced = true, aborted = true))
        // With a single DONE below the threshold, abort wins over force.
        assertEquals(RunResult.ABORTED, result(3, listOf(LaneStatus.DONE), forced = true, aborted = true))
        assertEquals(RunResult.FAILED, result(3, listOf(LaneStatus.DONE), forced = true))
        // Below the threshold with no flags, the run still counts as ABORTED.
        assertEquals(RunResult.ABORTED, result(3, listOf(LaneStatus.DONE)))
        // Once the threshold is reached with every case DONE, the result is PASSED even when
        // forced and aborted.
        assertEquals(RunResult.PASSED, result(2, listOf(LaneStatus.DONE, LaneStatus.DONE), forced = true, aborted = true))
        // A lane still RUNNING at finish makes the run FAILED.
        assertEquals(RunResult.FAILED, result(1, listOf(LaneStatus.RUNNING)))
    }
}
