package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** The outcome of one case (an item on a device) of a run. */
@Serializable
data class CaseOutcome(
    val caseId: String,
    val status: CaseStatus,
    val startedAtMs: Long,
    val durationMs: Long,
    val errorMessage: String? = null,
    val deviceSelection: String? = null,
    val platform: DevicePlatform? = null,
    val fingerprint: String? = null,
)
