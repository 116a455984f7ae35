/*
 * Finds the app id a unit should run against, with a label saying where it came from. Scenarios
 * that contain the unit are tried first. The active app id is used only when no scenario gives a
 * match for the platform, and a null or blank active id gives no target.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform

object TargetResolver {

    data class Target(val appId: String, val source: String)

    fun resolve(unitId: String, chain: List<ChainStep>, scenarios: List<RequestContext>, platform: DevicePlatform, activeAppId: String?): Target? {
        findInScenarios(unitId, chain, scenarios, platform)?.let { return it }
        if (!activeAppId.isNullOrBlank()) return Target(activeAppId, "the active app profile")
        return null
    }

    private fun findInScenarios(unitId: String, chain: List<ChainStep>, scenarios: List<RequestContext>, platform: DevicePlatform): Target? {
        val chainValues = chain.associate { it.key to it.value }
        for (scenario in scenarios) {
            val pos = scenario.order.indexOf(unitId)
            if (pos < 0) continue
            // Walk back from the unit to the nearest earlier step whose target matches the platform.
            for (i in pos downTo 0) {
                val otherId = scenario.order[i]
                // A chain value for the step outranks the scenario step's own target, and steps
                // that have neither are skipped. The walk starts at the unit itself.
                val target = chainValues[otherId] ?: scenario.steps[otherId]?.target ?: continue
                val matchedId = PlatformMatcher.match(target, platform) ?: continue
                return Target(matchedId, "scenario '${scenario.name}'")
            }
        }
        return null
    }
}
