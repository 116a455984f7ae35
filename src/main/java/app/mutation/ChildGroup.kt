package app.mutation

/** The sub-suites of a suite, each with its own units and sub-suites. */
data class ChildGroup(val entries: List<Entry>) {
    data class Entry(val name: String, val unitGroup: UnitGroup? = null, val childGroup: ChildGroup? = null)
}
