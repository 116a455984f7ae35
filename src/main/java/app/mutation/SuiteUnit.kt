package app.mutation

/** A unit of a run suite: [key] is its selection key, [displayId] the id [UnitIdAssigner] gives it. */
data class SuiteUnit(
    val id: String,
    val label: String? = null,
    val target: String = "",
    val key: String = id,
    val config: String? = null,
    val script: String? = null,
    val type: String? = null,
    val tag: String? = null,
    val displayId: String? = null,
)
