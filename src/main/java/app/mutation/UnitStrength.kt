/*
 * Serializable pairing of a name with its StrengthScore under a fixed serial name.
 */
package app.mutation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.UnitStrength")
data class UnitStrength(
    private val name: String,
    val score: StrengthScore
)
