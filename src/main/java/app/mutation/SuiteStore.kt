package app.mutation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable

/** The open project's units ([suites]), scenarios, steps, chains, device config profiles and item names. */
class SuiteStore(
    suites: List<StepSpec> = emptyList(),
    scenarios: List<RequestContext> = emptyList(),
    steps: List<ChainStep> = emptyList(),
    chains: List<Chain> = emptyList(),
    devices: List<DeviceProfile> = emptyList(),
    itemMappings: List<ItemMapping> = emptyList(),
) {
    val suites = MutableStateFlow(suites)
    val scenarios = MutableStateFlow(scenarios)
    val steps = MutableStateFlow(steps)
    val chains = MutableStateFlow(chains)
    val devices = MutableStateFlow(devices)
    val itemMappings = MutableStateFlow(itemMappings)

    /** A chain: scenario (or unit) ids run one by one, optionally under a device config profile. */
    @Serializable
    data class Chain(val name: String, val title: String = name, val steps: List<String>, val profile: String? = null)

    /** A device config profile: device settings applied for a run. */
    @Serializable
    data class DeviceProfile(val name: String, val settings: Map<String, String> = emptyMap())

    @Serializable
    data class ItemMapping(val id: String, val displayName: String)
}
