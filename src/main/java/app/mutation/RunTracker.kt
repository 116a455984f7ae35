package app.mutation

import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.RunResult
import ge.devtool.app.model.RunTargetKind
import java.util.UUID

/** Accumulates per-case results and emits completion at the aggregate threshold. Thread-safe. */
class RunTracker(
    private val threshold: Int,
    private val clock: () -> Long,
    private val onCompleted: (AppEvent.RunCompleted) -> Unit,
    private val fetchOutcomes: (runId: String, report: CaseReport) -> List<CaseOutcome>,
    private val resolveOutcomes: (
        reported: Set<Pair<String, String>>,
        startTimeMs: Long,
    ) -> List<CaseOutcome>,
) {
    /**
     * A fresh id per tracker, reused as run, target and tracked id in the completion event.
     */
    private val runId: String = UUID.randomUUID().toString()
    private val lock = Any()
    private val startTimeMs = clock()
    private var passedCount = 0
    private var failedCount = 0
    private var shortestEstimate: Long? = null // ms; earliest reported time, used as the run start
    private var completed = false
    private val outcomes = mutableListOf<CaseOutcome>()
    // Every (device, item) a CaseReport named, pass or failure.
    // The fallback resolves the rest by this key only.
    private val seenKeys = mutableSetOf<Pair<String, String>>()

    fun record(report: CaseReport) {
        // Fetch this case's outcomes before taking the lock.
        val fetched = fetchOutcomes(runId, report)
        // The lock covers only the counters, so concurrent reports never wait on each other's
        // fetch.
        val reached = synchronized(lock) {
            // Any status other than DONE counts as a failure.
            if (report.status == LaneStatus.DONE) passedCount++ else failedCount++
            shortestEstimate = minOf(shortestEstimate ?: report.estimateMs, report.estimateMs)
            outcomes.addAll(fetched)
            seenKeys.add(report.deviceName to report.itemName)
            // This can be true on many reports; the completed flag lets only the first emit. A
            // threshold of zero or less completes on the first report.
            passedCount + failedCount >= threshold
        }
        if (reached) emitCompletion(forceFailed = false, aborted = false)
    }

    fun finish(forceFailed: Boolean, aborted: Boolean) = emitCompletion(forceFailed, aborted)

    private fun emitCompletion(forceFailed: Boolean, aborted: Boolean) {
        val event = synchronized(lock) {
            // Once completed, later record or finish calls still update counts but never emit
            // again.
            if (completed) return
            completed = true
            val endTimeMs = clock()
            val allReported = passedCount + failedCount >= threshold
            // Precedence: any recorded failure → FAILED; else an abort → ABORTED;
            // else a forced failure → FAILED; else full pass → PASSED;
            // neither → ABORTED.
            val result = when {
                failedCount > 0 -> RunResult.FAILED
                aborted -> RunResult.ABORTED
                forceFailed -> RunResult.FAILED
                allReported -> RunResult.PASSED
                else -> RunResult.ABORTED
            }
            // Falls back to the tracker's creation time when no report arrived.
            val runStartMs = shortestEstimate ?: startTimeMs
            // E.g. earliest estimate 1000 and end 5000 give 4000; no report gives 0.
            val durationMs = shortestEstimate?.let { endTimeMs - it } ?: 0L
            val finalOutcomes = outcomes.toList() + if (allReported) {
                emptyList()
            } else {
                // Resolve only the (device, item) cases no report named.
                resolveOutcomes(seenKeys.toSet(), runStartMs)
            }
            AppEvent.RunCompleted(
                timestampMs = endTimeMs,
                runId = runId,
                targetKind = RunTargetKind.SUITE,
                targetId = runId,
                targetName = "Regression suite",
                result = result,
                durationMs = durationMs,
                trackedRunId = runId,
                passedCount = passedCount,
                failedCount = failedCount,
                lanes = finalOutcomes,
            )
        }
        // The callback runs after the lock is released, so it never holds up other threads' record
        // calls.
        onCompleted(event)
    }
}
