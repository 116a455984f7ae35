package app.mutation

import kotlinx.serialization.Serializable

/** Run settings: where run reports go (the data dir's `reports` when null) and whether a chain stops at a failed scenario. */
@Serializable
data class RunSettings(val reportDir: String? = null, val stopChainOnFailure: Boolean = true)
