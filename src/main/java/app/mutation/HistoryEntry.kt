package app.mutation

import kotlinx.serialization.Serializable

/** A strength check kept in [MutationHistory]; a cancelled one keeps no finish time and stays pending. */
@Serializable
data class HistoryEntry(
    val targetId: String,
    val name: String,
    val kind: String,
    val status: String,
    val startedAt: Long,
    val finishedAt: Long?,
    val passCount: Int,
    val failCount: Int,
    val error: String? = null,
)
