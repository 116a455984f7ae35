package app.mutation

/**
 * Assigns the ids a [RunSuite] carries so each run unit can be addressed by id, independent of
 * its selection key.
 *
 * An id is `<suite-ordinal>_<unit-ordinal>_<unit-name>`, from the document order alone:
 *   `<suite-ordinal>` = the suite's position, zero-padded to three digits (`"001"`)
 *   `<unit-ordinal>`  = the unit's 0-based position within its suite, zero-padded to three digits
 *                       (`"000"`)
 *   `<unit-name>`     = the unit's [SuiteUnit.label], or its key, reduced to ASCII-safe characters
 *
 * The ids are attached to every run-order unit (sub-suite children included) via [mapUnits].
 */
object UnitIdAssigner {

    /** This suite with each of its run units carrying its [UnitIdAssigner] id. */
    fun assignUnitIds(index: Int, name: String, suite: RunSuite): RunSuite {
        // E.g. suite index 1, unit 0 labelled "Login flow" gives "001_000_Login-flow". Indexes of
        // 1000 or more print in full, never truncated.
        val prefix = formatIndex(index)
        val idByUnit = suite.units.withIndex().associate { (unitIndex, unit) ->
            unit.key to "$prefix$ID_SEPARATOR${formatIndex(unitIndex)}$ID_SEPARATOR" +
                sanitize(unit.label ?: unit.key)
        }
        // Units sharing a key would collapse into one entry and share an id.
        require(idByUnit.size == suite.units.size) { "${suite.id}: unit ids must be unique" }
        // getValue throws if a child unit's key is not among suite.units.
        val idUnits =
            suite.mapUnits { unit -> unit.copy(displayId = idByUnit.getValue(unit.key)) }
        return idUnits.copy(id = prefix + ID_SEPARATOR + sanitize(name))
    }

    // Lenient reads, not validators: a malformed id yields null instead of failing.

    /**
     * The suite ordinal baked into a unit id — the first token before the [ID_SEPARATOR] — if it
     * is a valid number.
     */
    fun parseIndex(unitId: String): Int? = unitId.substringBefore(ID_SEPARATOR).toIntOrNull()

    /** The unit ordinal baked into a unit id — the second of its three tokens — if present and valid. */
    fun parseUnitIndex(unitId: String): Int? =
        unitId.split(ID_SEPARATOR, limit = 3).takeIf { it.size == 3 }?.get(1)?.toIntOrNull()

    private fun formatIndex(index: Int): String = index.toString().padStart(INDEX_WIDTH, '0')

    /**
     * Underscores become "-" as well, so a name never adds separators and split(limit = 3) stays
     * unambiguous.
     */
    private fun sanitize(value: String): String = value.replace(UNSAFE_CHARS, UNIT_ID_FILLER)

    /**
     * A minimum width for padding, not a maximum.
     */
    private const val INDEX_WIDTH = 3
    private const val ID_SEPARATOR = '_'
    private const val UNIT_ID_FILLER = "-"
    private val UNSAFE_CHARS = Regex("[^A-Za-z0-9.-]")
}
