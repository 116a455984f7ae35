package app.mutation

/** Result of a nested chain run. */
internal data class NestedChainResult(
    /** Final status of the whole run. */
    val state: LaneStatus,
    /** Combined log lines. */
    val logs: List<String>,
    /** Report path, null when not produced. */
    val reportPath: String?,
)
