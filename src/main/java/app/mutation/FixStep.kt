package app.mutation

/** A suggested step: the lines ([options]) to add after the recorded step [stepId]. */
data class FixStep(val stepId: String, val options: List<String>)
