package app.mutation

import ge.devtool.app.model.DevicePlatform

/**
 * Resolves suites from the current store values and binds their runners either to one device
 * platform or to the default binding.
 */
class SuiteRunPlanner(
    private val store: SuiteStore,
    private val environmentFactory: () -> RunEnvironment,
    private val environmentForPlatform: (DevicePlatform, List<ChainStep>) -> RunEnvironment,
    private val stepTransform: (List<ChainStep>, RunEnvironment, ExecutionState, TranslationState) -> List<ChainStep>,
) {
    companion object {
        /**
         * Whether this suite can run on a device of [platform]: honors any pinned `deviceLanguage`, so a
         * pinned comparison suite only matches a device in that language.
         */
        fun isSupportedOn(suite: RunSuite, platform: DevicePlatform): Boolean {
            // The first unit that carries a pin decides; no pin leaves the suite platform-free.
            val pinnedUnit =
                suite.units.firstOrNull { PlatformMatcher.pinnedPlatform(it.target) != null }
                    ?: return true
            // Only the first pinned unit is checked; pins on later units are never consulted.
            return PlatformMatcher.supports(pinnedUnit.target, platform)
        }
    }

    fun resolveSuite(kind: TargetKind, name: String, platform: DevicePlatform): RunSuite? =
        resolveWith(kind, name, PlatformRunBinding(platform))?.suite

    fun resolveSuiteDefault(kind: TargetKind, name: String): RunSuite? =
        resolveWith(kind, name, BindingFactory.default())?.suite

    /**
     * No suite, or a suite with no units, gives an empty list rather than null.
     */
    fun resolveItems(kind: TargetKind, name: String): List<UnitItem> =
        resolveWith(kind, name, BindingFactory.default())?.items ?: emptyList()

    private fun resolveWith(kind: TargetKind, name: String, factory: BindingFactory): SuiteResolver.Resolution? {
        // Each store value is read once here, so one resolution sees a single snapshot. With
        // duplicate mapping ids, the last display name wins.
        val context = RunContext(
            suites = store.suites.value,
            devices = store.devices.value,
            chains = store.chains.value,
            mappings = store.itemMappings.value.associate { it.id to it.displayName },
        )
        // Every kind other than API runs in UI mode.
        val runMode = if (kind == TargetKind.API) RunMode.API else RunMode.UI
        val resolved = SuiteResolver(context).resolve(runMode, name, factory)
        // Skip a suite that expands to no items — nothing to run.
        return resolved?.takeIf { it.suite.units.isNotEmpty() }
    }

    /**
     * Builds runners for a resolved suite, with each target's language
     * pre-bound from the platform it is run on.
     */
    private inner class PlatformRunBinding(private val platform: DevicePlatform) : BindingFactory {
        /**
         * The environment comes from this platform and these steps; createRunnerFor below uses the
         * unbound environmentFactory instead.
         */
        override fun createRunner(request: RequestContext, steps: List<ChainStep>): StepRunner {
            val state = ExecutionStates.create(
                environment = environmentForPlatform(platform, steps),
                scopeKey = request.scopeKey,
                scopeName = request.scopeName,
            ).unwrap()
            return PlatformStepExecutor(state)
        }

        override fun createRunnerFor(spec: StepSpec): StepRunner {
            val state = ExecutionStates.create(
                environment = environmentFactory(),
                scopeKey = spec.scopeKey,
                scopeName = spec.scopeName,
            ).unwrap()
            return PlatformStepExecutor(state)
        }

        /** A pin that cannot bind to this platform is a configuration error.*/
        private fun <T> Result<T>.unwrap(): T =
            getOrElse { error("Pinned language: ${it.message}") }

        /**
         * Every executed step is stamped with this platform, whatever the transform returned.
         */
        private fun applyPlatform(step: ChainStep): ChainStep =
            step.copy(platform = PlatformMatcher.platformFor(step.target, platform))

        private inner class PlatformStepExecutor(
            private val state: ExecutionState,
            private val options: TranslationState = TranslationState(),
        ) : StepRunner {
            override fun executeAll(steps: List<ChainStep>): List<ChainStep> {
                // The environment is rebuilt from the steps of each call, not taken from runner
                // creation.
                val executed = stepTransform(steps, environmentForPlatform(platform, steps), state, options)
                return executed.map(::applyPlatform)
            }

            // single() throws unless the transform returns exactly one step for each selected
            // item.
            override fun executeSelected(steps: List<ChainStep>, selected: List<ChainStep>): List<ChainStep> {
                val environment = environmentForPlatform(platform, steps)
                // Each selected item runs alone against the full suite's environment and a fresh copy of
                // the state, so a failure never alters state a later item reads. Results keep the order
                // of the selection.
                return selected.map { item ->
                    stepTransform(listOf(item), environment, ExecutionState(state.snapshot()), TranslationState())
                        .single()
                        .let { executed -> applyPlatform(executed) }
                }
            }
        }
    }
}
