package app.mutation

/**
 * Defaults open the runs tab with no runs, no loading and no notice.
 */
data class MutationHistoryView(
    val targetId: String,
    val name: String,
    val checks: List<HistoryEntry>,
    val runs: List<DeviceScenario> = emptyList(),
    val tab: RunMode = RunMode.RUNS,
    val loading: Boolean = false,
    val notice: String? = null,
)
