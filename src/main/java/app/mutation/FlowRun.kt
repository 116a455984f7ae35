package app.mutation

import kotlinx.serialization.Serializable

/** A finished run of a unit (flow), as [FlowRunHistory] keeps it. */
@Serializable
data class FlowRun(val flowId: String, val runId: String?, val startedAt: Long?, val endedAt: Long?, val exitCode: Int?)
