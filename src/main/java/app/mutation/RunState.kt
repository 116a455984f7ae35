package app.mutation

/** The current run: its status, its step lanes by key, and the summary logged when it ends. */
data class RunState(
    val key: String,
    val status: LaneStatus,
    val currentIndex: Int,
    val lanes: Map<String, LaneState>,
    val startedAt: Long,
    val summary: String = "",
    val chainId: String? = null,
    val finishedAt: Long? = null,
    val error: String? = null,
)
