/*
 * Decides which chain steps run and which run environment a code targets. It reads the profile
 * list, the active profile and the active app id through provider lambdas on every call, so each
 * call sees their current values. Filtering loads profiles through ProfileLoader and then narrows
 * them with UnitFilter, and resolveSafely reports every failure as a Result.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform

class ProfileResolver(
    private val profilesProvider: () -> List<StepSpec>,
    private val activeProfileProvider: () -> StepSpec?,
    private val activeAppIdProvider: () -> String,
    private val settings: LazyCurrentTranslations,
    private val targetFactory: (script: String?, platform: DevicePlatform, appId: String?) -> RunEnvironment,
) {

    fun filterUnits(
        allUnits: List<ChainStep>,
        device: RunEnvironment?,
        stepChainState: ExecutionState,
        record: TranslationState,
        connection: DeviceConnection?,
    ): List<ChainStep> {
        // A failed load is rethrown here rather than returned.
        val profiles = ProfileLoader.load(settings.keysFor(allUnits), device, stepChainState).getOrThrow()
        return UnitFilter.filter(profiles, profilesProvider(), activeProfileProvider(), device, record, connection)
    }

    fun resolveSafely(
        code: String,
        script: String?,
        connection: DeviceConnection?,
        environmentFor: (resolvedCode: String) -> RunEnvironment,
    ): Result<String> {
        // A translation error returns a failed Result before environmentFor runs.
        val resolvedCode = runCatching { settings.translate(code, script) }.getOrElse { return Result.failure(it) }
        val environment = environmentFor(resolvedCode)
        // mapCatching skips filtering when loading failed, and turns a filter exception into a
        // failed Result.
        return ProfileLoader.load(resolvedCode, environment, ExecutionState(), script)
            .mapCatching { loaded ->
                UnitFilter.filter(loaded, profilesProvider(), activeProfileProvider(), environment, script, connection = connection).getOrThrow()
            }
    }

    fun resolveTarget(
        code: String?,
        platform: DevicePlatform,
        chosenDeviceId: String?,
    ): RunEnvironment {
        if (chosenDeviceId != null) {
            // The chosen id is used only when it matches the platform; otherwise control falls
            // through to the active app id.
            val resolved = PlatformMatcher.match(chosenDeviceId, platform)
            if (resolved != null) return targetFactory(code, platform, resolved)
        }
        // A blank id such as "  " becomes null.
        val appId = activeAppIdProvider().ifBlank { null }
        return targetFactory(code, platform, appId)
    }

    companion object {

        fun buildTarget(
            base: RunEnvironment?,
            code: String?,
            platform: DevicePlatform,
            appId: String?,
        ): RunEnvironment = RunEnvironmentFactory.build(
            base,
            code,
            platform,
            appId,
            ProfileLookup.lookup(code, platform, appId),
        )
    }
}
