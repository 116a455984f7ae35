/*
 * Keeps one optional device session and runs chain steps through a ProfileResolver. openSession
 * and closeSession replace or clear the volatile session, and close the old connection first. Both
 * run paths build a RunEnvironment from the device and the first step's target. They then take the
 * language from pinnedLanguage and filter steps through the resolver. runWatchers filters the
 * whole list using the session's translations. runEach filters each unit alone and wraps each
 * outcome in a Result, so one failure doesn't stop the others.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

class SessionRunner(
    profilesProvider: () -> List<StepSpec>,
    activeProfileProvider: () -> StepSpec?,
    private val projectSupplier: () -> RunEnvironment?,
    private val connectionSupplier: () -> DeviceConnection?,
    activeAppIdProvider: () -> String,
    targetFactory: (String?, DevicePlatform, String?) -> RunEnvironment =
        { serial, platform, target ->
            createContext(
                projectSupplier,
                serial,
                platform,
                target,
            )
        },
    settings: LazyCurrentTranslations = LazyCurrentTranslations.create(),
) {

    private val profileResolver =
        ProfileResolver(
            profilesProvider,
            activeProfileProvider,
            activeAppIdProvider,
            settings,
            targetFactory,
        )

    // Volatile so other threads see the latest session. Null means no session is open: the getters
    // return null, and runs resolve the language from the request with empty translations.
    @Volatile private var session: SessionState? = null

    fun openSession(serial: String?, target: String?) {
        // Closes the previous connection before replacing the session, so a replaced session
        // doesn't leave its connection open.
        session?.connection?.close()
        session =
            SessionState(
                ExecutionStates.resolve(projectSupplier(), serial, target),
                connectionSupplier(),
            )
    }

    fun closeSession() {
        session?.connection?.close()
        session = null
    }

    fun getState(): SessionState.Snapshot? = session?.state

    fun applyState(s: SessionState.Snapshot?) {
        if (s != null) session?.restore(s)
    }

    fun connection(): DeviceConnection? = session?.connection

    fun newConnection(): DeviceConnection? = connectionSupplier()

    // With no device, the serial is null and the platform defaults to ANDROID. The target comes
    // from the first step, or is null for an empty list.
    private fun buildContext(dev: ConnectedDevice?, steps: List<ChainStep>): RunEnvironment =
        profileResolver.resolveTarget(
            dev?.serial,
            dev?.platform ?: DevicePlatform.ANDROID,
            steps.firstOrNull()?.target,
        )

    suspend fun runWatchersInterruptible(
        request: RequestContext,
        steps: List<ChainStep>,
        conn: DeviceConnection?,
        dev: ConnectedDevice?,
    ): List<ChainStep> =
        try {
            runInterruptible { runWatchers(request, steps, conn, dev) }
        } catch (e: IllegalStateException) {
            // If the coroutine was cancelled, this throws CancellationException instead of the
            // error, so cancellation isn't reported as a failure. Otherwise the original exception
            // is rethrown.
            currentCoroutineContext().ensureActive()
            throw e
        }

    fun runWatchers(
        request: RequestContext,
        steps: List<ChainStep>,
        conn: DeviceConnection?,
        dev: ConnectedDevice?,
    ): List<ChainStep> {
        val ctx = buildContext(dev, steps)
        return profileResolver.filterUnits(
            steps,
            ctx,
            pinnedLanguage(request, ctx),
            session?.translations ?: TranslationState(),
            conn,
        )
    }

    fun runEach(
        request: RequestContext,
        chain: List<ChainStep>,
        units: List<ChainStep>,
        conn: DeviceConnection?,
        dev: ConnectedDevice?,
    ): List<Result<ChainStep>> {
        if (units.isEmpty()) return emptyList()
        val ctx = buildContext(dev, chain)
        // The language is resolved once for all units. If that fails, every unit gets that same
        // failure without being filtered.
        val languages = runCatching { pinnedLanguage(request, ctx).values }
        return units.map { step ->
            languages.fold(
                onSuccess = { langs ->
                    runCatching {
                        // Each unit is filtered alone with empty translations. single() throws
                        // unless exactly one step comes back, and runCatching makes that this
                        // unit's failure. Example: with three units where the second fails, the
                        // result is [success, failure, success].
                        profileResolver
                            .filterUnits(
                                listOf(step),
                                ctx,
                                ExecutionState(langs),
                                TranslationState(),
                                conn,
                            )
                            .single()
                    }
                },
                onFailure = { Result.failure(it) },
            )
        }
    }

    // The session's stored result wins, and only without a session is the language resolved from
    // the request's language and region. A failed result becomes an IllegalStateException through
    // error().
    private fun pinnedLanguage(request: RequestContext, ctx: RunEnvironment): ExecutionState =
        (session?.result ?: ExecutionStates.resolve(ctx, request.language, request.region))
            .getOrElse { error("Pinned language: ${it.message}") }

    companion object {

        private fun createContext(
            envFactory: () -> RunEnvironment?,
            serial: String?,
            platform: DevicePlatform,
            target: String?,
        ): RunEnvironment {
            return ProfileResolver.buildTarget(envFactory(), serial, platform, target)
        }
    }
}
