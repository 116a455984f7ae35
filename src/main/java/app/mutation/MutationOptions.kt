package app.mutation

object MutationOptions {
    /** How a scenario runs: [interactive] waits for the user at failures, [strict] fails on warnings. */
    data class Flags(val interactive: Boolean, val strict: Boolean)
}
