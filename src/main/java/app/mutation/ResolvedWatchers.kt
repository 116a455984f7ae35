package app.mutation

/** The watchers a scenario run uses. */
data class ResolvedWatchers(val watchers: List<ResolvedWatcher>) {
    /** The targets watched while step [index] runs. */
    fun targetsAt(index: Int): List<String> = watchers.filter { it.index <= index }.map { it.unit.target }
}
