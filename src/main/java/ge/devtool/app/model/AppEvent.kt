package ge.devtool.app.model

/** Events the run layer hands to the rest of the program. */
sealed interface AppEvent {
    data class RunCompleted(
        val timestampMs: Long,
        val runId: String,
        val targetKind: RunTargetKind,
        val targetId: String,
        val targetName: String,
        val result: RunResult,
        val durationMs: Long,
        val trackedRunId: String,
        val passedCount: Int,
        val failedCount: Int,
        val lanes: List<CaseOutcome>,
    ) : AppEvent
}
