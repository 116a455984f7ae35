package app.mutation

/** A scenario run on a device, as listed beside a target's checks. */
data class DeviceScenario(val scenarioId: String, val deviceName: String, val status: LaneStatus)
