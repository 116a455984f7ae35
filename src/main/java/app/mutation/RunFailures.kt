package app.mutation

object RunFailures {
    /** The failed lanes of a run, one "name: message" each, or null when none failed. */
    fun summary(state: RunState): String? =
        state.lanes.values.filter { it.status == LaneStatus.FAILED }
            .joinToString("; ") { lane -> listOf(lane.tag.ifBlank { lane.id }, lane.message).filter { it.isNotBlank() }.joinToString(": ") }
            .ifEmpty { null }
}
