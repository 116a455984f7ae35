package app.mutation

/**
 * Resolves a suite by name: a chain of units, or a single unit. Its steps run through the
 * binding's runner: in API mode each item alone, in UI mode all in sequence.
 */
class SuiteResolver(private val context: RunContext) {
    class Resolution(val suite: RunSuite, val items: List<UnitItem>)

    fun resolve(mode: RunMode, name: String, factory: BindingFactory): Resolution? {
        val chain = context.chains.firstOrNull { it.name == name }
        val single = context.suites.firstOrNull { it.id == name }
        val ids = chain?.steps ?: single?.let { listOf(it.id) } ?: return null
        val steps = ids.mapNotNull { id -> context.suites.firstOrNull { it.id == id } }.map { unit ->
            ChainStep(chain = name, unit = unit.id, label = context.mappings[unit.id] ?: unit.title, target = unit.target)
        }
        val runner = if (chain != null) {
            factory.createRunner(RequestContext(id = chain.name, name = chain.title, order = ids), steps)
        } else {
            factory.createRunnerFor(single!!)
        }
        val executed = if (mode == RunMode.API) runner.executeSelected(steps, steps) else runner.executeAll(steps)
        val group = UnitGroup(
            id = name,
            name = chain?.title ?: single!!.title,
            units = executed.map { UnitCase(SuiteUnit(id = it.id, label = it.label, target = targetOf(it), script = it.script)) },
        )
        val items = steps.map { UnitItem(it.id, it.label) }
        return Resolution(RunSuite(id = name, mode = mode, startUnitId = steps.firstOrNull()?.id, unitGroup = group), items)
    }

    /** A step bound to a platform targets its app id there; an unbound one keeps its whole target spec. */
    private fun targetOf(step: ChainStep): String =
        step.platform?.let { PlatformMatcher.match(step.target, it) } ?: step.target
}
