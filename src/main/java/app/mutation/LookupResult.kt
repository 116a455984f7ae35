package app.mutation

/** A chain found by [ChainRegistry], with the units of its scenarios in run order. */
data class LookupResult(val chainName: String, val units: List<SuiteUnit>) {
    fun toSuite(): RunSuite = RunSuite(id = chainName, unitGroup = UnitGroup(chainName, units = units.map { UnitCase(it) }))
}
