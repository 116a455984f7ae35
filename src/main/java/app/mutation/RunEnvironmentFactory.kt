package app.mutation

import ge.devtool.app.model.DevicePlatform

object RunEnvironmentFactory {
    /** [base] with the device, app and values given; what is not given is kept from [base]. */
    fun build(base: RunEnvironment?, serial: String?, platform: DevicePlatform, appId: String?, values: Map<String, String>): RunEnvironment =
        RunEnvironment(platform, serial ?: base?.serial, appId ?: base?.appId, base?.values.orEmpty() + values, base?.languages.orEmpty())
}
