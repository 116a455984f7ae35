package app.mutation

/** A watcher unit, active from step [index] of its scenario. */
data class ResolvedWatcher(val unit: SuiteUnit, val index: Int)
