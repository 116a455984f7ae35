package app.mutation

/** The report of one case (an item on a device) of a regression run. */
data class CaseReport(val deviceName: String, val itemName: String, val status: LaneStatus, val estimateMs: Long)
