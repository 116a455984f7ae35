package app.mutation

/** An item of a suite as listed to the user: its id and display name. */
data class UnitItem(val id: String, val name: String)
