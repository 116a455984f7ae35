package app.mutation

import kotlinx.serialization.Serializable

/** A unit: its shell [command] (which may use `${key}` test data) and the [target] it launches. */
@Serializable
data class StepSpec(
    val id: String,
    val scopeKey: String? = null,
    val title: String = id,
    val command: String = "",
    val scopeName: String? = null,
    val target: String = "",
)
