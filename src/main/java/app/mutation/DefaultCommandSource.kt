package app.mutation

import ge.devtool.app.model.DevicePlatform

/**
 * The default app of a device: the setting `devtool.defaultApp.<serial>`, else
 * `devtool.defaultApp.<platform>` (android / ios), as system properties.
 */
object DefaultCommandSource {
    fun of(serial: String?, platform: DevicePlatform): String? =
        serial?.let { System.getProperty("devtool.defaultApp.$it") }
            ?: System.getProperty("devtool.defaultApp.${platform.name.lowercase()}")
}
