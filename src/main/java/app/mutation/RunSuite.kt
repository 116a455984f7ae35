package app.mutation

/** A resolved suite: its own unit group and its sub-suites. */
data class RunSuite(
    val id: String = "",
    val mode: RunMode = RunMode.UI,
    val startUnitId: String? = null,
    val diagramId: String? = null,
    val unitGroup: UnitGroup? = null,
    val childGroup: ChildGroup? = null,
) {
    /** Every unit in run order: the suite's own, then each sub-suite's, depth first. */
    val units: List<SuiteUnit>
        get() = unitsOf(unitGroup, childGroup)

    private fun unitsOf(group: UnitGroup?, children: ChildGroup?): List<SuiteUnit> =
        group?.units.orEmpty().map { it.suiteUnit } + children?.entries.orEmpty().flatMap { unitsOf(it.unitGroup, it.childGroup) }
}
