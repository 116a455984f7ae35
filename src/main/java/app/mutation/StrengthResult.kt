package app.mutation

/**
 * A prepared strength check: the checked unit, scenario or chain ([primary]), the app it
 * launches, its units as a [suite] when it has several, and the open [connection] that its
 * receiver closes.
 */
class StrengthResult(
    val primary: ChainStep,
    val appUnderTest: String?,
    val suite: RunSuite?,
    val connection: DeviceConnection?,
) {
    /** The commands the check runs, in order. */
    val commands: List<String> get() = suite?.units?.mapNotNull { it.script } ?: listOfNotNull(primary.script)
}
