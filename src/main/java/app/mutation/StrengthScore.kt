package app.mutation

import kotlinx.serialization.Serializable

/** How many of a unit's mutants its checks killed, of all tried. */
@Serializable
data class StrengthScore(val killed: Int, val total: Int)
