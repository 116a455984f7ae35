package app.mutation

/** The values a run is pinned to, such as its language and region. */
class ExecutionState(val values: Map<String, String> = emptyMap()) {
    fun snapshot(): Map<String, String> = values.toMap()
}
