package app.mutation

/** One snapshot of the store that a suite resolves against; [mappings] gives items their display names. */
data class RunContext(
    val suites: List<StepSpec>,
    val devices: List<SuiteStore.DeviceProfile>,
    val chains: List<SuiteStore.Chain>,
    val mappings: Map<String, String>,
)
