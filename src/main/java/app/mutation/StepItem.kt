package app.mutation

/** One step of a strength check as shown in its progress; [weight] counts the runs it makes. */
data class StepItem(val id: String, val label: String, val weight: Int)
