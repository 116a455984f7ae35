package app.mutation

/** A unit in a group, with the source reference it was planned from. */
data class UnitCase(val suiteUnit: SuiteUnit, val source: String? = null)
