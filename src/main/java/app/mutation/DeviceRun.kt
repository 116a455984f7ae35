package app.mutation

/** A plan entry with its prepared strength check. */
data class DeviceRun(val entry: RunPlan.Entry, val result: StrengthResult)
