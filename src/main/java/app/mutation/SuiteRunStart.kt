/*
 * Holds a run request factory with string-keyed names, millisecond estimates and unit-item lists.
 */
package app.mutation

data class SuiteRunStart(
    val request: RunRequestFactory,
    val deviceNames: Map<String, String>,
    val itemNames: Map<String, String>,
    val estimatesMs: Map<String, Long>,
    val itemUnits: Map<String, List<UnitItem>>,
)
