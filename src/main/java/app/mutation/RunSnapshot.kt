/*
 * Holds one strength check run as published, with its units, chain steps, per-device progress and
 * pass and fail counts.
 */
package app.mutation

/** A published strength check run; it is active while RUNNING or CANCELLING. */
data class RunSnapshot(
    val id: String,
    val title: String,
    val deviceLabel: String,
    val startedAt: Long,
    val scenarioName: String,
    val kind: RunKind,
    val unitsByName: Map<String, UnitSource>,
    val chain: List<StepItem>,
    val devices: List<DeviceProgress>,
    val status: RunStatus = RunStatus.RUNNING,
    val stage: String? = null,
    val error: String? = null,
    val finishedAt: Long? = null,
    val passCount: Int = 0,
    val failCount: Int = 0,
) {
    /**
     * Every status other than these two counts as not active for this flag.
     */
    val isActive: Boolean get() = status == RunStatus.RUNNING || status == RunStatus.CANCELLING
}
