package app.mutation

/** A step a check recorded, at its 0-based [line] of the unit's text. */
data class RecordedStep(val stepId: String, val line: Int, val text: String)
