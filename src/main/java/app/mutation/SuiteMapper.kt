package app.mutation

/**
 * Applies [transform] to every run-order [SuiteUnit] — sub-suite children included —
 * rebuilding the suite; all other fields pass through unchanged.
 */
fun RunSuite.mapUnits(transform: (SuiteUnit) -> SuiteUnit): RunSuite =
    copy(
        unitGroup = unitGroup?.mapCaseGroup(transform),
        childGroup = childGroup?.mapChildGroup(transform),
    )

/**
 * Recurses once per nesting level, so nested child groups are mapped at every depth.
 */
private fun ChildGroup.mapChildGroup(transform: (SuiteUnit) -> SuiteUnit): ChildGroup =
    copy(
        entries = entries.map { entry ->
            entry.copy(
                unitGroup = entry.unitGroup?.mapCaseGroup(transform),
                childGroup = entry.childGroup?.mapChildGroup(transform),
            )
        },
    )

/**
 * Only suiteUnit is replaced, and the transform runs once per unit in list order.
 */
private fun UnitGroup.mapCaseGroup(transform: (SuiteUnit) -> SuiteUnit): UnitGroup =
    copy(units = units.map { child -> child.copy(suiteUnit = transform(child.suiteUnit)) })
