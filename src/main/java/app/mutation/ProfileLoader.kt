package app.mutation

object ProfileLoader {
    /** Units with the values they resolve against: test data, then the environment's, then the pinned state's. */
    class Loaded(val units: List<ChainStep>, val values: Map<String, String>)

    /** Fails when a unit's own script uses a key that has no value. */
    fun load(keys: LazyCurrentTranslations.Keys, env: RunEnvironment?, state: ExecutionState): Result<Loaded> = runCatching {
        val values = keys.values + env?.values.orEmpty() + state.values
        keys.units.forEach { unit -> unit.script?.let { Placeholders.fill(it, values, unit.label) } }
        Loaded(keys.units, values)
    }

    /** [code] as the one unit, named [script]. */
    fun load(code: String, env: RunEnvironment?, state: ExecutionState, script: String?): Result<Loaded> =
        load(LazyCurrentTranslations.Keys(listOf(ChainStep(label = script.orEmpty(), script = code)), emptyMap()), env, state)
}
