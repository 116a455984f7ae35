package app.mutation

/** The current chain: its targets in order, the status of each ([steps]) and the log of each ([lanes]), by lane key. */
data class ChainState(
    val key: String,
    val name: String,
    val targets: List<String>,
    val currentIndex: Int,
    val steps: Map<String, LaneStatus>,
    val startedAt: Long,
    val lanes: Map<String, String> = emptyMap(),
    val label: String? = null,
    val outputPath: String? = null,
)
