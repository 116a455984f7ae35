/*
 * Groups suite units under an id; the name defaults to that id.
 */
package app.mutation

data class UnitGroup(
    val id: String,
    val diagramId: String? = null,
    val name: String = id,
    val units: List<UnitCase> = emptyList(),
    val sourceAllNodes: Boolean = false,
)
