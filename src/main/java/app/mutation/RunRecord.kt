package app.mutation

/** What a strength check carries into its runs: the open project's ignore list. */
data class RunRecord(val devices: DeviceProbe = DeviceProbe.empty())
