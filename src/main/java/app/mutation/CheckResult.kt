package app.mutation

/** A finished check of a unit, with the steps its run recorded. */
data class CheckResult(val unitId: String, val recording: Recording) {
    data class Recording(val steps: List<RecordedStep>)
}
