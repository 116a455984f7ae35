package app.mutation

import kotlinx.serialization.Serializable

/** Device settings the user keeps between runs, by name. */
@Serializable
data class DeviceSettings(val values: Map<String, String> = emptyMap())
