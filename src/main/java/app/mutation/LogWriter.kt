package app.mutation

import ge.devtool.app.storage.SecretRedaction

/** Writes run messages into a [RunStateStore]. */
object LogWriter {
    /**
     * Appends [message] to the lane [source] of the current run, else (scrubbed here) of the current
     * chain; with no chain it becomes a note of the run.
     */
    fun write(store: RunStateStore, source: String?, message: String?) {
        if (source == null || message == null) return
        if (store.runState.value?.lanes?.containsKey(source) == true) {
            store.updateRun { run ->
                val lane = run.lanes[source] ?: return@updateRun run
                run.copy(lanes = run.lanes + (source to lane.copy(log = appendLine(lane.log, message))))
            }
        } else if (store.report.value == null) {
            note(store, source, message)
        } else {
            store.updateChain { it.copy(lanes = it.lanes + (source to appendLine(it.lanes[source].orEmpty(), SecretRedaction.redact(message)))) }
        }
    }

    /** Ends the current run with [status] at [at] and its [summary]. */
    fun log(store: RunStateStore, status: LaneStatus, at: Long, summary: String) {
        store.updateRun { it.copy(status = status, finishedAt = at, summary = summary) }
    }

    /** Adds [note] to the lane [laneId] of the current run, making the lane when it is missing. */
    fun note(store: RunStateStore, laneId: String, note: String) {
        store.updateRun { run ->
            val lane = run.lanes[laneId] ?: LaneState(id = laneId, status = LaneStatus.DONE)
            run.copy(lanes = run.lanes + (laneId to lane.copy(log = appendLine(lane.log, note))))
        }
    }

    private fun appendLine(log: String, line: String): String = if (log.isEmpty()) line else "$log\n$line"
}
