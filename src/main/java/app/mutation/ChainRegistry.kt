package app.mutation

/** Finds chains in a [SuiteStore]. */
object ChainRegistry {
    /** What a lookup may use: whether to load unit commands ([loadPaths]) and how to open a device connection. */
    class ChainContext(val loadPaths: Boolean, private val connector: () -> DeviceConnection?) {
        fun openConnection(): DeviceConnection? = connector()
    }

    /** The chains matching all [clauses]; with [ChainContext.loadPaths] each unit's command carries its test data. */
    fun find(store: SuiteStore, clauses: List<QueryClause>, context: ChainContext): List<LookupResult> {
        val data = LazyCurrentTranslations { store.steps.value }
        return store.chains.value
            .filter { chain -> clauses.all { it.field == QueryField.CHAIN && it.value == chain.name } }
            .map { chain ->
                val units = chain.steps.flatMap { id ->
                    val scenario = store.scenarios.value.firstOrNull { it.id == id }
                    scenario?.stepsFor(store.steps.value) ?: listOf(ChainStep(chain = chain.name, unit = id))
                }.map { step ->
                    val unit = store.suites.value.firstOrNull { it.id == step.unit }
                    SuiteUnit(
                        id = step.id,
                        label = step.label.ifBlank { unit?.title },
                        target = step.target.ifBlank { unit?.target.orEmpty() },
                        script = if (context.loadPaths) (step.script ?: unit?.command)?.let { data.translate(it, unit?.title) } else null,
                    )
                }
                LookupResult(chain.title, units)
            }
    }
}
