package app.mutation

/** The current test data, read from the store's steps on each use: a step with a key gives that key's value. */
class LazyCurrentTranslations(private val source: () -> List<ChainStep>) {
    private fun table(steps: List<ChainStep>): Map<String, String> =
        steps.mapNotNull { step -> step.key?.let { key -> step.value?.let { key to it } } }.toMap()

    /** The units together with the test data they resolve against. */
    fun keysFor(units: List<ChainStep>): Keys = Keys(units, table(source()))

    /** Fills the test data into [code]; values that [script] (a unit) defines itself win, unknown keys stay for later. */
    fun translate(code: String, script: String?): String {
        val (own, shared) = source().partition { it.chain == script }
        return Placeholders.fill(code, table(shared) + table(own), script, strict = false)
    }

    class Keys(val units: List<ChainStep>, val values: Map<String, String>)

    companion object {
        fun create(): LazyCurrentTranslations = LazyCurrentTranslations { emptyList() }
    }
}
