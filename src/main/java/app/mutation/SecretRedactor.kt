package app.mutation

import ge.devtool.app.storage.SecretRedaction

/**
 * Scrubs lane logs and run summaries with [SecretRedaction.redact] before they become part of
 * the state observed from [RunStateStore]. Values that don't change keep their identity.
 */
internal object SecretRedactor {
    private fun redactLane(lane: LaneState): LaneState {
        // Empty logs never reach redact.
        if (lane.log.isEmpty()) {
            return lane
        }
        val scrubbed = SecretRedaction.redact(lane.log)
        if (scrubbed == lane.log) {
            return lane
        }
        return lane.copy(log = scrubbed)
    }

    private fun redactRun(
        run: RunState,
        previous: RunState?,
    ): RunState {
        // The skip uses identity, not equality, and needs a previous run.
        val summary = if (previous != null && run.summary === previous.summary) run.summary else SecretRedaction.redact(run.summary)
        // The map is copied only on the first changed lane; otherwise the original map is reused.
        var lanes: MutableMap<String, LaneState>? = null
        for ((key, lane) in run.lanes) {
            // Lanes identical to the previous value's were already scrubbed.
            if (previous != null && lane === previous.lanes[key]) continue
            val scrubbed = redactLane(lane)
            if (scrubbed !== lane) {
                (lanes ?: LinkedHashMap(run.lanes).also { lanes = it })[key] = scrubbed
            }
        }
        // Returning the same instance keeps identities, so the next updateRun can skip these
        // lanes.
        if (summary == run.summary && lanes == null) {
            return run
        }
        return run.copy(
            lanes = lanes ?: run.lanes,
            summary = summary,
        )
    }

    /** Scrubs a single lane's log. */
    fun scrubLane(lane: LaneState): LaneState = redactLane(lane)

    /**
     * Lanes identical to those in [previous] and a summary identical to its summary are not
     * scrubbed again; a null [previous] forces a full pass.
     */
    fun scrubRun(
        run: RunState,
        previous: RunState?,
    ): RunState = redactRun(run, previous)
}
