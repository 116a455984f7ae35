/*
 * Private pair holding a unit run's optional duration and error.
 */
package app.mutation

private data class UnitRun(val durationMs: Long?, val error: String?)
