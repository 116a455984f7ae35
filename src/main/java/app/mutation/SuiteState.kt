package app.mutation

fun appendEntry(suite: SuiteState, key: Pair<String, String>, laneIdx: Int, entry: Entry): SuiteState {
    val (platform, unitId) = key
    val byUnit = suite.entries[platform].orEmpty()
    // Creates missing platform, unit and lane maps, then appends after existing rows.
    val rows = (byUnit[unitId].orEmpty()[laneIdx].orEmpty()) + entry
    return suite.copy(entries = suite.entries + (platform to (byUnit + (unitId to ((byUnit[unitId].orEmpty()) + (laneIdx to rows))))))
}

fun removeEntry(suite: SuiteState, key: Pair<String, String>): SuiteState {
    val (platform, unitId) = key
    // Unknown platform returns the suite unchanged; removal drops every lane of the unit.
    val byUnit = suite.entries[platform] ?: return suite
    return suite.copy(entries = suite.entries + (platform to (byUnit - unitId)))
}

/** Rows of a suite run by platform, unit id and lane index, oldest first. */
data class SuiteState(val entries: Map<String, Map<String, Map<Int, List<Entry>>>> = emptyMap())

/** One row of a lane in a [SuiteState]. */
data class Entry(val text: String, val atMs: Long)
