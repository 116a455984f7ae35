package app.mutation

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Runs units and tracks each run's status and log.
 *
 * For each run it resolves the real command, matches the launched app to the
 * current platform, hands the run to the executor, and marks the run as
 * starting, then done, failed or stopped.
 *
 * @param scope Scope for coroutines.
 * @param unitRepository Source of the units and scenarios.
 * @param executor Executes run commands and reports their exits.
 * @param statusStore Mutable run state (see [LaneState]) this manager writes into.
 * @param deviceMonitor Source for the currently selected device/serial.
 * @param fallbackNameProvider Supplies the fallback app name for non-iOS devices.
 * @param statusCallback Called with a finished run that was still tracked and whose exit code is 0.
 */
class FlowExecutionManager(
    private val scope: CoroutineScope,
    private val unitRepository: SuiteStore,
    private val executor: DeviceRunService,
    private val statusStore: RunStateStore,
    private val deviceMonitor: DeviceRegistry,
    private val fallbackNameProvider: () -> String,
    private val unitsProvider: () -> List<StepSpec> = { emptyList() },
    private val unitProvider: () -> StepSpec? = { null },
    private val configProvider: () -> RunEnvironment? = { null },
    private val sessionFactory: () -> DeviceConnection? = { null },
    private val statusCallback: (LaneState) -> Unit = {},
    private val iosOutputProvider: () -> String = { "" },
    private val retryPolicy: RunCleaner = RunCleaner(),
    private val runGuard: RunLock = RunLock.create()
) {

    /** Every running run, keyed by unit id, so runs cancel independently. */
    private val activeJobs = ConcurrentHashMap<String, Job>()

    // Built once. Its providers are read again on every resolve, so device and unit changes are
    // seen.
    private val commandResolver = ProfileResolver(
        profilesProvider = unitsProvider,
        activeProfileProvider = unitProvider,
        activeAppIdProvider = fallbackNameProvider,
        // Read lazily, only when a resolve needs the steps.
        settings = LazyCurrentTranslations { unitRepository.steps.value },
        targetFactory = { uiState, platform, topLevel ->
            ProfileResolver.buildTarget(configProvider(), uiState, platform, topLevel)
        }
    )

    /** True while any tracked run is active. */
    val hasActiveRuns: Boolean get() = activeJobs.values.any { it.isActive }

    /** True while a run is still running. */
    private fun isRunning(id: String): Boolean = activeJobs[id]?.isActive == true

    init {
        // Declared after activeJobs and commandResolver, so both are initialized before the
        // collector can touch them.
        startCollecting()
    }

    /**
     * Folds real completion events into lane state.
     *
     * The executor emits one [RunOutputEvent] per process exit. Exit 0 is DONE;
     * any other exit is FAILED. A run that was still tracked and whose
     * [LaneState.exitCode] is 0 is handed to [statusCallback].
     */
    private fun startCollecting() {
        // The tracker is started before the collector below.
        RunProgressTracker(scope, executor, statusStore).start()
        // Undispatched, so it listens before the first run can exit.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            executor.logs.collect { output ->
                val isFailure = output.exitCode != 0
                statusStore.updateLane(output.laneId) { status ->
                    status.copy(
                        status = if (isFailure) LaneStatus.FAILED else LaneStatus.DONE,
                        message = if (isFailure) "Exit code: ${output.exitCode}" else "",
                        endedAt = System.currentTimeMillis(),
                        logPath = if (isFailure) {
                            // A failed run keeps a log path built from the earlier one; a
                            // successful run clears it.
                            LogPathBuilder.build(status.logPath)
                        } else {
                            null
                        },
                        pid = output.pid,
                        exitCode = output.exitCode
                    )
                }
                // A null removal means stopRun or failCredentialRun already dropped the entry.
                // Such a run counts as cancelled and is never reported to statusCallback.
                val cancelled = activeJobs.remove(output.laneId) == null
                // A lane removed by clearStatus has nothing to report. Only this event is skipped;
                // collection goes on.
                val finished = statusStore.suites.value[output.laneId] ?: return@collect
                if (!cancelled && finished.exitCode == 0) {
                    // An exception escaping the callback would end the collect coroutine, and no
                    // later exit would be folded into lane state.
                    try {
                        statusCallback(finished)
                    } catch (exception: Exception) {
                        AppLogger.e(
                            "FlowExecutionManager",
                            "recording the run of ${output.laneId} failed",
                            exception
                        )
                    }
                }
            }
        }
    }

    /** Picks the right command for this target platform. */
    private fun defaultCommand(rawCmd: String): String? {
        // Blank input gives null. Otherwise the result depends only on the selected serial and
        // platform, not on rawCmd's content.
        if (CommandText.isBlankValue(rawCmd)) return null
        return DefaultCommandSource.of(currentSerial(), currentPlatform())
    }

    /** Prefers the command wired to the selected platform, then the platform default. */
    private fun resolveCommand(title: String, rawCmd: String): String? {
        if (CommandText.isBlankValue(rawCmd)) return null
        // A title match for the platform wins over the platform default.
        return PlatformMatcher.match(title, currentPlatform())
            ?: DefaultCommandSource.of(currentSerial(), currentPlatform())
    }

    private fun resolveCommandBlocking(
        rawCmd: String,
        title: String?,
        session: DeviceConnection?
    ): Result<String> = commandResolver.resolveSafely(
        rawCmd,
        title,
        session
    ) { uiState ->
        commandResolver.resolveTarget(currentSerial(), currentPlatform(), uiState)
    }

    private suspend fun resolveCommandInterruptibly(
        rawCmd: String,
        title: String?,
        session: DeviceConnection?
    ): Result<String> {
        // The resolve blocks a thread. runInterruptible turns cancellation into a thread interrupt
        // instead of waiting for it to finish.
        val result = runInterruptible { resolveCommandBlocking(rawCmd, title, session) }
        // If the run was cancelled while the blocking resolve returned normally anyway, this
        // throws CancellationException here, so the executor is never called for a stopped run.
        coroutineContext.ensureActive()
        return result
    }

    /**
     * Makes a restart run launch the app found for the unit.
     *
     * This swaps any package / bundle id in the command for the launch target's
     * app; without a target the command is only normalized.
     */
    private fun withRestartCommand(id: String, suite: StepSpec): StepSpec {
        if (CommandText.isBlankValue(suite.command)) {
            // A blank command is still normalized so the launch gets a consistent form.
            return suite.copy(command = PlatformMatcher.normalize(suite.command))
        }
        // Without a launch target, the app id is left as it was.
        val target = findLaunchTarget(id) ?: return suite.copy(
            command = PlatformMatcher.normalize(suite.command)
        )
        AppLogger.i(
            "FlowExecutionManager",
            "Restart of ${suite.title}: launching ${target.appId} from ${target.source}"
        )
        return suite.copy(
            command = PlatformMatcher.replace(suite.command, target.appId)
        )
    }

    /**
     * Runs a unit.
     *
     * [restart] swaps in the launch target via [withRestartCommand]. [withRunId]
     * gives the run a fresh run id. [detached] is passed on to the executor.
     * No-op if the unit is missing or already running.
     */
    fun startRun(
        id: String,
        restart: Boolean = false,
        withRunId: Boolean = false,
        detached: Boolean = false
    ) {
        val suite = unitRepository.suites.value.find { it.id == id } ?: return

        // Only an active job blocks a restart. A finished entry left in the map does not.
        if (isRunning(id)) {
            return
        }

        // One timestamp serves both the run id and startedAt.
        val startedAt = System.currentTimeMillis()
        val runId = if (withRunId) {
            RunRequestFactory.newRunId(id, startedAt)
        } else {
            null
        }
        val device = deviceMonitor.selectedDevice.value
        // Replaces any earlier lane state, so the previous message and log path are gone.
        statusStore.putLane(
            id,
            LaneState(
                id = id,
                status = LaneStatus.STARTING,
                startedAt = startedAt,
                runOptionsIndex = 0,
                runId = runId,
                iosUdid = device?.serial,
                deviceType = device?.platform
            )
        )

        // Declared outside the job so finally can close whatever was opened. If sessionFactory
        // throws, session stays null and nothing is closed.
        var session: DeviceConnection? = null
        launchTracked(id) {
            try {
                session = sessionFactory()
                val resolved = resolveCommandInterruptibly(suite.command, suite.title, session)
                if (resolved.isFailure) {
                    // failCredentialRun marks the lane FAILED. The return still passes through
                    // finally, which closes the session.
                    failCredentialRun(id, resolved)
                    return@launchTracked
                }
                val resolvedSuite = suite.copy(command = resolved.getOrThrow())
                val launchSuite = if (restart) withRestartCommand(id, resolvedSuite) else resolvedSuite
                val displayCmd = defaultCommand(launchSuite.command)
                executor.executeRun(
                    spec = launchSuite,
                    serial = currentSerial(),
                    devicePlatform = currentPlatform(),
                    commandOverride = displayCmd,
                    isIosPhysical = isCurrentIosPhysical(),
                    sessionId = runId,
                    detach = detached
                )
            } finally {
                // Runs on every exit path: success, failed resolve, exception and cancellation.
                session?.close()
            }
        }
    }

    /**
     * Runs a unit with run option [optionIndex]. No-op if the unit is missing or
     * already running.
     */
    fun startRunWithOption(id: String, optionIndex: Int) {
        val suite = unitRepository.suites.value.find { it.id == id } ?: return

        if (isRunning(id)) {
            return
        }

        statusStore.putLane(
            id,
            LaneState(
                id = id,
                status = LaneStatus.STARTING,
                startedAt = System.currentTimeMillis(),
                runOptionsIndex = optionIndex
            )
        )

        var session: DeviceConnection? = null
        launchTracked(id) {
            try {
                session = sessionFactory()
                val result = resolveCommandInterruptibly(suite.command, suite.title, session)
                if (result.isFailure) {
                    failCredentialRun(id, result)
                    return@launchTracked
                }
                val resolved = result.getOrThrow()
                // The option is applied to the resolved command, not the raw one.
                val presetCommand = PlatformMatcher.replace(
                    resolved,
                    RunOptionResolver.of(resolved, optionIndex)
                )
                val presetSuite = suite.copy(command = presetCommand)
                val displayCmd = resolveCommand(resolved, presetSuite.command)
                executor.executeRun(
                    spec = presetSuite,
                    serial = currentSerial(),
                    devicePlatform = currentPlatform(),
                    commandOverride = displayCmd,
                    isIosPhysical = isCurrentIosPhysical()
                )
            } finally {
                session?.close()
            }
        }
    }

    /**
     * Runs raw [command] as a draft without saving it as a unit first.
     * `null` if already running.
     */
    fun startEditorRun(command: String, runMode: Int): Job? {
        // All editor runs share one lane, so only one draft can run at a time.
        if (isRunning(EDITOR_RUN_LANE_ID)) return null

        statusStore.putLane(
            EDITOR_RUN_LANE_ID,
            LaneState(
                id = EDITOR_RUN_LANE_ID,
                status = LaneStatus.STARTING,
                startedAt = System.currentTimeMillis(),
                runOptionsIndex = runMode
            )
        )

        var session: DeviceConnection? = null
        return launchTracked(EDITOR_RUN_LANE_ID) {
            try {
                session = sessionFactory()
                val result = resolveCommandInterruptibly(command, null, session)
                if (result.isFailure) {
                    failCredentialRun(EDITOR_RUN_LANE_ID, result)
                    return@launchTracked
                }
                val resolved = result.getOrThrow()
                val presetCommand = PlatformMatcher.replace(
                    resolved,
                    RunOptionResolver.of(resolved, runMode)
                )
                val draftSuite = StepSpec(
                    EDITOR_RUN_LANE_ID,
                    null,
                    title = "Editor Run",
                    command = presetCommand
                )
                val displayCmd = resolveCommand(resolved, draftSuite.command)
                executor.executeRun(
                    spec = draftSuite,
                    serial = currentSerial(),
                    devicePlatform = currentPlatform(),
                    commandOverride = displayCmd,
                    isIosPhysical = isCurrentIosPhysical()
                )
            } finally {
                session?.close()
            }
        }
    }

    /**
     * Resolves a unit without running it: its real command, the app to launch,
     * and an open session.
     *
     * The caller owns [StrengthResult.connection] and must close it once its runs
     * are done.
     */
    fun prepareRun(id: String): Result<StrengthResult> {
        val suite = unitRepository.suites.value.find { it.id == id }
            ?: return Result.failure(IllegalArgumentException("No unit $id"))
        val session = sessionFactory()
        // Close the session only on failure; on success it goes to the caller.
        val prepared = try {
            val resolved = resolveCommandBlocking(suite.command, suite.title, session)
            if (resolved.isFailure) {
                // isFailure guarantees exceptionOrNull is non-null.
                Result.failure(resolved.exceptionOrNull()!!)
            } else {
                val realCommand = resolved.getOrThrow()
                val appUnderTest = if (CommandText.isBlankValue(realCommand)) {
                    // Nothing to launch.
                    null
                } else {
                    // Prefers the launch target's app and falls back to the platform default.
                    findLaunchTarget(id)?.appId ?: defaultCommand(realCommand)
                }
                Result.success(
                    StrengthResult(
                        primary = ChainStep(unit = suite.id, label = suite.title, target = suite.target, script = realCommand),
                        appUnderTest = appUnderTest,
                        suite = null,
                        connection = session
                    )
                )
            }
        } catch (failure: Throwable) {
            // An exception closes the session and is rethrown; the check below covers a failed Result.
            // Only a success leaves the session open.
            session?.close()
            throw failure
        }
        if (prepared.isFailure) session?.close()
        return prepared
    }

    /**
     * Picks which launched app a run restart should relaunch.
     *
     * The rules live in [TargetResolver].
     */
    private fun findLaunchTarget(id: String): TargetResolver.Target? {
        val devicePlatform = currentPlatform()
        // iOS devices take the fallback app from iosOutputProvider; every other platform uses
        // fallbackNameProvider.
        val fallback = if (devicePlatform == DevicePlatform.IOS) iosOutputProvider() else fallbackNameProvider()
        return TargetResolver.resolve(
            unitId = id,
            chain = unitRepository.steps.value,
            scenarios = unitRepository.scenarios.value,
            platform = devicePlatform,
            activeAppId = fallback
        )
    }

    /**
     * Runs [command] as a draft when no other run is active and calls
     * [onDraftEnded] when it ends. Returns a function that stops the draft, or
     * null if it did not start.
     */
    fun startDraftRun(command: String, onDraftEnded: () -> Unit): (() -> Unit)? {
        // Only one run at a time.
        if (hasActiveRuns) {
            val active = activeJobs.filterValues { it.isActive }.keys
            AppLogger.w("FlowExecutionManager", "draft not run: another run is going ($active)")
            return null
        }
        // Run mode 0 is the default option.
        val run = startEditorRun(command, 0) ?: return null
        AppLogger.i("FlowExecutionManager", "draft run started")
        // This fires on normal end, failure and cancellation. error is null on a normal end, so
        // the message falls back to the lane's own message or nothing.
        run.invokeOnCompletion { error ->
            val state = statusStore.getLane(EDITOR_RUN_LANE_ID)
            AppLogger.i(
                "FlowExecutionManager",
                "draft run ended: ${state?.status ?: "no status"} ${state?.message ?: error?.message.orEmpty()}"
            )
            onDraftEnded()
        }
        // Calling this after the draft ended still marks the editor lane as stopped.
        return { stopRun(EDITOR_RUN_LANE_ID) }
    }

    /**
     * Stops run [id]: cancels its job, hands it to [retryPolicy] and marks the
     * lane as stopped by the user.
     */
    fun stopRun(id: String) {
        // Remove the entry before cancelling. The cancelled job's catch block then fails
        // isChildOfCurrent and leaves the lane alone, and a late exit event finds no entry and
        // skips statusCallback.
        val previousJob = activeJobs.remove(id)
        // Hand the old job to retryPolicy before it is cancelled, so the next launchTracked waits
        // in awaitCleanup until this job has wound down.
        retryPolicy.cancel(previousJob)
        previousJob?.cancel()
        statusStore.updateLane(id) { lane ->
            finishLane(lane, "Stopped by user")
        }
    }

    /** Clears any visible run status for a unit. */
    fun clearStatus(id: String) {
        statusStore.removeLane(id)
    }

    /**
     * Wraps a run in a job tracked in [activeJobs].
     *
     * The job is started only after it is in the map, so the run always finds
     * its own entry. Cancellation marks the run as stopped by the user instead
     * of failed.
     */
    fun launchTracked(id: String, block: suspend () -> Unit): Job {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Wait for stopped runs to clean up, then run serialized so runs never overlap.
                retryPolicy.awaitCleanup()
                runGuard.withLock { block() }
            } catch (e: CancellationException) {
                // Returns when stopRun already removed the entry, because stopRun marked the lane
                // itself.
                if (!isChildOfCurrent(id)) return@launch
                statusStore.updateLane(id) { lane ->
                    finishLane(lane, "Stopped by user")
                }
            } catch (e: Exception) {
                // Logged even for a replaced run; lane state is written only for the current one.
                AppLogger.e("FlowExecutionManager", "run of $id failed", e)
                if (!isChildOfCurrent(id)) return@launch
                // simpleName is null for anonymous classes, hence the final literal.
                val message = e.message ?: e::class.simpleName ?: "Run failed"
                statusStore.updateLane(id) { lane ->
                    finishLane(lane, message)
                }
            }
        }
        // This replaces any older job for the id without cancelling it. From then on, the older
        // job's handlers fail isChildOfCurrent and stop writing this lane.
        activeJobs[id] = job
        job.start()
        return job
    }

    /**
     * True when the calling coroutine is the job registered for [id] or one of
     * its children, so a replaced run does not overwrite the newer run's state.
     */
    private suspend fun isChildOfCurrent(id: String): Boolean {
        val current = activeJobs[id] ?: return false
        val self = coroutineContext[Job]
        // The block may run in a direct child coroutine, for example inside runGuard.withLock, so
        // children count as current. Deeper descendants do not.
        return current === self || current.children.any { it === self }
    }

    /** The lane ended as FAILED with [message], now. */
    private fun finishLane(lane: LaneState, message: String): LaneState =
        lane.copy(status = LaneStatus.FAILED, message = message, endedAt = System.currentTimeMillis())

    /** Marks run [id] as failed with the error of a failed command resolve. */
    suspend fun failCredentialRun(id: String, result: Result<*>) {
        if (!isChildOfCurrent(id)) return
        val now = System.currentTimeMillis()
        // putLane replaces the whole lane. runId, device fields and the original startedAt are
        // dropped, and startedAt becomes the time of failure.
        statusStore.putLane(
            id,
            LaneState(
                id = id,
                status = LaneStatus.FAILED,
                startedAt = now,
                endedAt = System.currentTimeMillis(),
                message = result.exceptionOrNull()?.message ?: "Credential error"
            )
        )
        // Clears the entry, so hasActiveRuns turns false and a later exit event for this lane
        // skips statusCallback.
        activeJobs.remove(id)
    }

    fun currentSerial(): String? {
        return deviceMonitor.selectedDevice.value?.serial
    }

    /** The platform of the selected device; falls back to an online device's platform. */
    fun currentPlatform(): DevicePlatform {
        // Fall back to an online device only when nothing is selected.
        deviceMonitor.selectedDevice.value?.platform?.let { return it }
        // With nothing selected and no device online, the platform defaults to ANDROID.
        return deviceMonitor.devices.value.firstOrNull { it.isOnline }?.platform ?: DevicePlatform.ANDROID
    }

    /** Whether the selected device is a physical iOS device. */
    fun isCurrentIosPhysical(): Boolean {
        return deviceMonitor.selectedDevice.value?.isPhysicalIos == true
    }

    private companion object {
        /** Lane id of editor draft runs, which belong to no unit. */
        const val EDITOR_RUN_LANE_ID = "__editor_run__"
    }
}
