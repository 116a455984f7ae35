package app.mutation

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.ConcurrentHashMap

/** Outcome builders per scenario, each stamped with a fingerprint of the scenario's steps as they stand. */
class ResolverCache(private val store: SuiteStore) {
    private val cache = ConcurrentHashMap<RequestContext, Fingerprint>()

    fun forScenario(scenario: RequestContext): Fingerprint = cache.getOrPut(scenario) {
        val steps = scenario.stepsFor(store.steps.value)
        Fingerprint(scenario.id, UnitSource.sha256Hex(steps.joinToString("\n") { "${it.id}|${it.target}|${it.script.orEmpty()}" }))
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
