/*
 * Builds run plans, unit listings and platform support for named suites by joining a
 * ProfileResolver and a SuiteRunPlanner over the injected providers. Target detection for each
 * platform, serial and appId is cached in a locked map, and the effective environment fills in
 * when detection finds nothing. The planner's unit filter hands off to the resolver with this
 * repository's connection options. withOptions builds a new repository, so it starts with an empty
 * detection cache.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform
import java.util.Optional

// Resolves translations for suite units from the injected translation providers, the device
// registry and the session store.
class TranslationRepository(
    private val session: SuiteStore,
    private val registry: DeviceRegistry,
    private val selectedName: () -> String?,
    private val translationsProvider: () -> List<StepSpec>,
    private val defaultProvider: () -> StepSpec,
    private val effectiveProvider: () -> RunEnvironment,
    options: DeviceConnection? = null,
) {
    /**
     * When detectOnce gives null, the environment from effectiveProvider is used instead, so this
     * target function never returns null. With no selected name, an empty string is passed.
     */
    private val resolver = ProfileResolver(translationsProvider, defaultProvider, { selectedName().orEmpty() },
        LazyCurrentTranslations { session.steps.value }, { serial, platform, appId -> detectOnce(serial, platform, appId) ?: effectiveProvider() })
    // Detection results keyed by (platform, device serial, appId), so each combination is detected once.
    private val cache = mutableMapOf<Triple<DevicePlatform, String?, String?>, Optional<RunEnvironment>>()

    private val lookup = SuiteRunPlanner(
        session,
        effectiveProvider,
        this::effectiveTranslationsFor,
    ) { units, environment, state, settings -> resolver.filterUnits(units, environment, state, settings, options) }

    /**
     * The copy shares the providers, session and registry but not the resolver, planner or cache.
     */
    fun withOptions(options: DeviceConnection?): TranslationRepository =
        TranslationRepository(session, registry, selectedName, translationsProvider, defaultProvider,
            effectiveProvider, options)

    // Uses the first connected device of the platform and the appId of the chain's first step.
    private fun effectiveTranslationsFor(platform: DevicePlatform, chain: List<ChainStep>): RunEnvironment {
        // Null when no connected device has this platform, so detection runs with a null serial.
        val serial = registry.devices.value.firstOrNull { it.platform == platform }?.serial
        return resolver.resolveTarget(serial, platform, chain.firstOrNull()?.appId)
    }

    /**
     * buildTarget runs while the lock is held, so concurrent callers for any key wait for it. A
     * null result is stored as an empty Optional, so a failed detection is not retried for that
     * key.
     */
    private fun detectOnce(serial: String?, platform: DevicePlatform, appId: String?): RunEnvironment? {
        val result = synchronized(cache) {
            cache.getOrPut(Triple(platform, serial, appId)) {
                Optional.ofNullable(ProfileResolver.buildTarget(effectiveProvider(), serial, platform, appId))
            }
        }
        return result.orElse(null)
    }

    fun planFor(suite: TargetKind, name: String, platform: DevicePlatform): RunSuite? =
        lookup.resolveSuite(suite, name, platform)

    fun listEntries(suite: TargetKind, name: String): List<UnitItem> = lookup.resolveItems(suite, name)

    fun supportedPlatforms(suite: TargetKind, name: String): Set<DevicePlatform> {
        // A suite with no default plan gives an empty set.
        val plan = lookup.resolveSuiteDefault(suite, name) ?: return emptySet()
        // The LinkedHashSet keeps the declaration order of the platform entries.
        return DevicePlatform.entries.filterTo(LinkedHashSet()) { SuiteRunPlanner.isSupportedOn(plan, it) }
    }
}
