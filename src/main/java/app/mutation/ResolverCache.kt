package app.mutation

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.ConcurrentHashMap

/** Outcome builders per scenario, each stamped with a fingerprint of the scenario's steps as they stand. */
class ResolverCache(private val store: SuiteStore) {
    private val cache = ConcurrentHashMap<String, Fingerprint>()

    /** Keyed by what the steps run (a step's own script, else its unit's command), so an edited step gets a new fingerprint. */
    fun forScenario(scenario: RequestContext): Fingerprint {
        val steps = scenario.stepsFor(store.steps.value).joinToString("\n") { step ->
            "${step.id}|${step.target}|${step.script ?: store.suites.value.find { it.id == step.unit }?.command.orEmpty()}"
        }
        return cache.getOrPut("${scenario.id}\n$steps") { Fingerprint(scenario.id, UnitSource.sha256Hex(steps)) }
    }

    class Fingerprint(private val caseId: String, private val fingerprint: String) {
        fun build(
            status: CaseStatus,
            startedAt: Long,
            durationMs: Long,
            errorMessage: String?,
            deviceSelection: String?,
            platform: DevicePlatform?,
        ): CaseOutcome = CaseOutcome(caseId, status, startedAt, durationMs, errorMessage, deviceSelection, platform, fingerprint)
    }
}
