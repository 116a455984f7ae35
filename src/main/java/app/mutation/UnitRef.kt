/*
 * Pairs a unit's id with its name, compared by value.
 */
package app.mutation

data class UnitRef(
    val id: String,
    val name: String
)
