package app.mutation

/** The device config profiles a run may use, read on each lookup. */
class ExecutionOptions(private val profiles: () -> List<SuiteStore.DeviceProfile>) {
    fun find(name: String): SuiteStore.DeviceProfile? = profiles().firstOrNull { it.name == name }
}
