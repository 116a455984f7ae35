package app.mutation

/**
 * A unit of a run suite: [key] is its selection key, [displayId] the id [UnitIdAssigner] gives it. A plan unit
 * names its unit by [tag], which is then its [label] too.
 */
data class SuiteUnit(
    val id: String,
    val tag: String? = null,
    val label: String? = tag,
    val target: String = "",
    val key: String = id,
    val config: String? = null,
    val script: String? = null,
    val type: String? = null,
    val displayId: String? = null,
)
