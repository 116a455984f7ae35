package app.mutation

import ge.devtool.app.model.CaseOutcome
import kotlinx.serialization.Serializable

/** The report of one scenario run, as [ChainReporter] writes it. */
@Serializable
data class RunReport(
    val scenarioId: String,
    val scenarioName: String,
    val runType: ReportType,
    val startedAtEpochMillis: Long,
    val durationMs: Long,
    val status: LaneStatus,
    val scenarioTag: String?,
    val deviceSelection: String?,
    val failureMessage: String?,
    val deviceId: String,
    val outcomes: List<CaseOutcome>,
)
