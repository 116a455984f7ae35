package app.mutation

import ge.devtool.app.model.DevicePlatform

/** What a run resolves against: the device and app, the test data they add, and the languages the app has. */
data class RunEnvironment(
    val platform: DevicePlatform,
    val serial: String? = null,
    val appId: String? = null,
    val values: Map<String, String> = emptyMap(),
    val languages: Set<String> = emptySet(),
)
