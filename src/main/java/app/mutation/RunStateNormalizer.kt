package app.mutation

object RunStateNormalizer {
    /** A stopped run: lanes still starting or running end as FAILED "Stopped", and so does the run itself if it was running. */
    fun normalize(run: RunState): RunState {
        val now = System.currentTimeMillis()
        val lanes = run.lanes.mapValues { (_, lane) ->
            if (lane.status == LaneStatus.RUNNING || lane.status == LaneStatus.STARTING) {
                lane.copy(status = LaneStatus.FAILED, message = "Stopped", endedAt = now)
            } else lane
        }
        val status = if (run.status == LaneStatus.RUNNING) LaneStatus.FAILED else run.status
        return run.copy(lanes = lanes, status = status, finishedAt = run.finishedAt ?: now)
    }
}
