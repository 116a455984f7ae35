/*
 * One unit's suite outcome: its status, an optional duration and error, and a start count.
 */
package app.mutation

data class SuiteUnitResult(
    val state: LaneStatus,
    val durationMs: Long?,
    val error: String?,
    val starts: Int,
)
