/*
 * Runs test scenarios on a connected device and turns their results into run-state updates and
 * saved reports. startRun launches one background job per run, numbered by runCounter. That job
 * waits for earlier cleanup, takes the run lock and acquires the result sink, then runChain
 * resolves watchers, invokes the steps through stepInvoker and records a report. runStandalone
 * follows the same route inline for a caller already in a coroutine, reusing an open connection
 * when one exists. The shared mutable state is activeJob, currentRun and lastResolvedName;
 * lastResolvedName carries a resolved package name from one executeScenario call into the next
 * while a run is registered.
 */
package app.mutation

import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Coordinates scenario runs: starts and stops them, tracks lane state and
 * writes run reports.
 */
class ScenarioRunner(
    private val scope: CoroutineScope,
    private val scenarioRepository: SuiteStore,
    private val deviceSession: DeviceRunService,
    private val reporter: RunStateStore,
    private val deviceSource: DeviceRegistry,
    executionOptions: ExecutionOptions,
    private val storage: RunSettings,
    private val packageNameProvider: () -> String,
    private val progressTracker: AccessibilityRunHook,
    private val stepInvoker: suspend (
        tag: String?,
        scenarioId: String,
        block: suspend () -> Int
    ) -> Int,
    private val resultSink: OutputSink,
    private val stepsSource: () -> List<StepSpec> = { emptyList() },
    private val firstStepSource: () -> StepSpec? = { null },
    private val firstDeviceSource: () -> RunEnvironment? = { null },
    private val deviceProvider: () -> DeviceConnection? = { null },
    private val cancelHandler: RunCleaner = RunCleaner(),
    private val dispatcher: RunLock = RunLock.create()
) {
    // Job launched by startRun; isRunning reads it and stop cancels it. The job clears it in
    // finally only when it still points to that same job, so an older job finishing never unsets a
    // newer one.
    @Volatile private var activeJob: Job? = null
    // Incremented once for each startRun that passes its checks. A job whose id no longer equals
    // the counter is stale, meaning a newer run has started.
    private val runCounter = AtomicLong()
    private val reportWriter = ChainReporter(deviceSource, executionOptions, storage)
    private val outcomeMapper = ResolverCache(scenarioRepository)
    private val scenarioExecutor = ScenarioExecutor(
        scope = scope,
        deviceSession = deviceSession,
        reporter = reporter,
        progressTracker = progressTracker,
        resultSink = resultSink
    )
    // Owns session state and connections; its settings read the repository's steps lazily on each
    // access.
    private val sessionRunner = SessionRunner(
        profilesProvider = stepsSource,
        activeProfileProvider = firstStepSource,
        projectSupplier = firstDeviceSource,
        connectionSupplier = deviceProvider,
        activeAppIdProvider = packageNameProvider,
        settings = LazyCurrentTranslations { scenarioRepository.steps.value }
    )
    // The lambda reads the latest steps on every resolution, not a copy taken at construction.
    private val watcherResolver = WatcherResolver({ scenarioRepository.steps.value }, sessionRunner)

    // While set, runScenario uses its device and request, and executeScenario stores resolved
    // names in lastResolvedName.
    @Volatile private var currentRun: DeviceSpec? = null
    // Cleared whenever currentRun changes, so a name resolved in one run does not carry into the
    // next.
    @Volatile private var lastResolvedName: String? = null

    // False when no job exists or the job has completed or been cancelled.
    fun isRunning(): Boolean = activeJob?.isActive == true

    fun updateStatus(message: String, serial: String) {
        sessionRunner.openSession(serial, message)
    }

    fun resetStatus() {
        sessionRunner.closeSession()
    }

    fun getCurrentState(): SessionState.Snapshot? = sessionRunner.getState()

    fun setCurrentState(state: SessionState.Snapshot?) {
        sessionRunner.applyState(state)
    }

    suspend fun loadDeviceSettings(): DeviceSettings = deviceSession.loadSettings()

    suspend fun saveDeviceSettings(settings: DeviceSettings) {
        deviceSession.saveSettings(settings)
    }

    fun setCurrentRun(run: DeviceSpec) {
        currentRun = run
        lastResolvedName = null
    }

    fun clearCurrentRun() {
        currentRun = null
        lastResolvedName = null
    }

    suspend fun <T> runExclusive(name: String, block: suspend () -> T): T =
        deviceSession.runExclusive(name, block)

    /** Builds the mutation plan and resolved name for a scenario without running it. */
    fun prepareRun(
        scenarioId: String,
        platform: DevicePlatform
    ): Result<StrengthResult> = runCatching {
        // Inside runCatching, error and require become a failed Result instead of throwing to the
        // caller.
        val scenario = scenarioRepository.scenarios.value.firstOrNull { it.id == scenarioId }
            ?: error("No scenario $scenarioId")
        val steps = scenario.stepsFor(scenarioRepository.steps.value)
        require(steps.isNotEmpty()) { "${scenario.name} has no steps" }
        // On success the connection is handed to the caller inside StrengthResult. On any failure
        // it is closed in the catch and rethrown, so runCatching still reports the failure.
        val connection = sessionRunner.newConnection()
        try {
            val requests = sessionRunner.runWatchers(
                scenario,
                steps,
                connection,
                deviceSource.selectedDevice.value
            )
            val resolvedName = ScenarioNamer.build(
                requests.map { it.target },
                null,
                platform,
                packageNameProvider()
            )
            StrengthResult(
                primary = ChainStep(scenario.id, scenario.label, scenario.name, ""),
                appUnderTest = resolvedName.takeIf { it != "com.example.app" },
                suite = MutationPlanFactory.createPlan(
                    requestContext = scenario,
                    primary = steps,
                    secondary = requests
                ),
                connection = connection
            )
        } catch (e: Throwable) {
            connection?.close()
            throw e
        }
    }

    fun startRun(
        scenarioId: String,
        attempt: Int,
        retain: Boolean,
        detached: Boolean
    ): Boolean {
        // Each refusal returns false before reporter.startRun, so an unknown scenario, an active
        // run or an empty step list leaves the run state untouched.
        val scenario = scenarioRepository.scenarios.value.firstOrNull { it.id == scenarioId } ?: return false
        if (isRunning()) return false
        val steps = scenario.stepsFor(scenarioRepository.steps.value)
        if (steps.isEmpty()) return false

        reporter.startRun(scenarioId, steps)

        // A positive attempt marks the run retained; recordResult then writes its report without
        // outcomes.
        val runRequest = RunRequestFactory.create(scenarioId, System.currentTimeMillis(), retain)
        val run = DeviceSpec(
            device = deviceSource.selectedDevice.value,
            config = runRequest,
            retained = attempt > 0,
            detached = detached
        )
        // Links the run state to this run's request id.
        reporter.updateRun { it.copy(chainId = run.config.id) }

        progressTracker.reset()

        // Captured before launch so the job can later tell whether a newer run has replaced it.
        val runId = runCounter.incrementAndGet()
        // LAZY start ensures activeJob holds this job before its body runs, so the identity check
        // in finally sees it even when the body finishes at once.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val currentJob = coroutineContext.job
            // Set once the result sink is acquired, so finally releases it only then.
            var sinkAcquired = false
            // Connection owned by this run; closed in finally.
            val connection = sessionRunner.newConnection()
            try {
                // Waits for cleanup started by an earlier stop before touching the device or the
                // sink.
                cancelHandler.awaitCleanup()
                dispatcher.withLock {
                    resultSink.acquire(scenario.outputMode)
                    sinkAcquired = true
                    // Selects a device only when the request carries a serial.
                    run.config.serial?.let { deviceSession.select(it) }
                    runChain(scenario, steps, attempt, run, connection)
                }
            } catch (e: CancellationException) {
                // On the JVM, coroutine cancellation arrives as this exception type. A stop is
                // logged only if this run is still the latest.
                stopIfStale(runId)
            } catch (e: Exception) {
                AppLogger.e("PipelineExecution", "Scenario ${scenario.name} failed", e)
                // An exception raised while the job is being cancelled is treated as a stop, so no
                // failure report is written.
                if (currentJob.isCancelled) stopIfStale(runId)
                else reportFailure(scenario, e, run)
            } finally {
                if (activeJob === currentJob) activeJob = null
                // The sink is released only if acquire returned, which keeps acquires and releases
                // paired.
                if (sinkAcquired) resultSink.release()
                connection?.close()
            }
        }

        // activeJob must be assigned before start so that stop and isRunning can see the job right
        // away.
        activeJob = job
        job.start()
        return true
    }

    private fun isStale(runId: Long): Boolean = runCounter.get() != runId

    // Example: run 3 is cancelled after run 4 has started. The counter is 4, which is not 3, so
    // nothing is logged and run 4's state is not marked failed.
    private fun stopIfStale(runId: Long) {
        if (!isStale(runId)) {
            LogWriter.log(reporter, LaneStatus.FAILED, System.currentTimeMillis(), "Stopped by user")
        }
    }

    private fun reportFailure(scenario: RequestContext, e: Exception, run: DeviceSpec) {
        val now = System.currentTimeMillis()
        LogWriter.log(reporter, LaneStatus.FAILED, now, e.message ?: "Run failed")
        // With no start time in the state, startedAt equals now and the recorded duration is 0.
        val startedAt = reporter.runState.value?.startedAt ?: now
        recordResult(scenario, LaneStatus.FAILED, startedAt, now, null, run, e.message)
    }

    private suspend fun runChain(
        scenario: RequestContext,
        steps: List<ChainStep>,
        attempt: Int,
        run: DeviceSpec,
        connection: DeviceConnection?
    ) {
        // Watchers are resolved before requests. An exception from either reaches startRun's catch
        // and is reported as a failure.
        val watchers = prepareWatchers(scenario, steps, run.device, connection)
        val requests = sessionRunner.runWatchersInterruptible(scenario, steps, connection, run.device)
        // The block below assigns these values. A finishedAt of 0 and an exit of -1 remain only if
        // it never completes.
        var finishedAt = 0L
        var exit = -1
        var failedStep: String? = null
        stepInvoker(scenario.tag, scenario.id) {
            exit = executeScenario(
                scenario,
                steps,
                requests,
                false,
                attempt = attempt,
                device = run.device,
                runRequest = run.config,
                watchers = watchers,
                detached = run.detached
            )
            finishedAt = System.currentTimeMillis()
            // Looks up the step name while the lanes still show the failure, so the log and the
            // report name the same step.
            failedStep = if (exit != 0) failedStepMessage(steps) else null
            val status = if (exit == 0) LaneStatus.DONE else LaneStatus.FAILED
            val summaryNote = if (exit == 0) "" else "Failed: ${failedStep ?: ""}"
            LogWriter.log(reporter, status, finishedAt, summaryNote)
            exit
        }
        // Throws if the run was stopped during the steps, so a stopped run records no report.
        coroutineContext.ensureActive()
        // A zero end time means the step block never finished, so nothing is recorded.
        if (finishedAt > 0L) {
            val status = if (exit == 0) LaneStatus.DONE else LaneStatus.FAILED
            // Without a start time in the state, the duration becomes 0.
            val startedAt = reporter.runState.value?.startedAt ?: finishedAt
            recordResult(
                scenario,
                status,
                startedAt,
                finishedAt,
                failedStep,
                run,
                reporter.runState.value?.let { RunFailures.summary(it) }
            )
        }
    }

    // Clears activeJob at once, so isRunning is false before the cancelled job's finally runs, and
    // that finally then leaves activeJob alone. Normalizing the run state then settles the stopped
    // run.
    fun stop() {
        cancelHandler.cancel(activeJob)
        activeJob?.cancel()
        activeJob = null
        reporter.updateRun { RunStateNormalizer.normalize(it) }
    }

    suspend fun runStandalone(
        scenario: RequestContext,
        interactive: Boolean,
        reportStep: Boolean,
        strictMode: Boolean?
    ): Int {
        val steps = scenario.stepsFor(scenarioRepository.steps.value)
        // An empty scenario returns 0 without starting a run in the state.
        if (steps.isEmpty()) return 0
        reporter.startRun(scenario.id, steps)
        val existing = sessionRunner.connection()
        // Opens its own connection only when none is active, and closes only that one.
        val owned = if (existing == null) sessionRunner.newConnection() else null
        try {
            return runScenario(scenario, steps, owned ?: existing, interactive, reportStep, strictMode)
        } finally {
            owned?.close()
        }
    }

    private suspend fun runScenario(
        scenario: RequestContext,
        steps: List<ChainStep>,
        connection: DeviceConnection?,
        interactive: Boolean,
        reportStep: Boolean,
        strictMode: Boolean?
    ): Int {
        // A registered run's device takes priority over the current selection.
        val device = currentRun?.device ?: deviceSource.selectedDevice.value
        val watchers = prepareWatchers(scenario, steps, device, connection)
        // Only an IllegalStateException from watcher resolution becomes a not-started failure with
        // exit 1; other exceptions propagate. The sink is not yet acquired here, so nothing needs
        // releasing.
        val requests = try {
            sessionRunner.runWatchersInterruptible(scenario, steps, connection, device)
        } catch (e: IllegalStateException) {
            reportNotStarted(scenario, e)
            return 1
        }
        // Acquired outside the try so that release only runs after a successful acquire.
        resultSink.acquire(scenario.outputMode)
        try {
            // The scenario tag reaches stepInvoker only when reportStep is true.
            return stepInvoker(if (reportStep) scenario.tag else null, scenario.id) {
                val runRequest = resolveRunRequest(scenario.id)
                val exit = executeScenario(
                    scenario,
                    steps,
                    requests,
                    interactive,
                    strictMode,
                    device = device,
                    runRequest = runRequest,
                    watchers = watchers
                )
                val status = if (exit == 0) LaneStatus.DONE else LaneStatus.FAILED
                val summaryNote = if (exit == 0) "" else "Failed: ${failedStepMessage(steps) ?: ""}"
                LogWriter.log(reporter, status, System.currentTimeMillis(), summaryNote)
                exit
            }
        } finally {
            resultSink.release()
        }
    }

    private suspend fun prepareWatchers(
        scenario: RequestContext,
        steps: List<ChainStep>,
        device: ConnectedDevice?,
        connection: DeviceConnection?
    ): ResolvedWatchers? = watcherResolver.resolveWatchers(scenario, steps, device, connection) { note ->
        LogWriter.note(reporter, scenario.id, note)
    }

    /** Reuses the current run's request, or creates a fresh one and selects its device. */
    private suspend fun resolveRunRequest(scenarioId: String): RunRequestFactory {
        // A registered run keeps its own request; only unregistered calls create one and select
        // its device.
        currentRun?.config?.let { return it }
        val request = RunRequestFactory.create(scenarioId, System.currentTimeMillis(), false)
        request.serial?.let { deviceSession.select(it) }
        return request
    }

    /** Logs why a scenario could not start and marks it failed in the run state. */
    private fun reportNotStarted(scenario: RequestContext, e: IllegalStateException) {
        val note = e.message ?: "Couldn't prepare the scenario"
        AppLogger.w("PipelineExecution", "Scenario ${scenario.name} not started: $note")
        val now = System.currentTimeMillis()
        // Marks both the whole run and this scenario's lane as failed, using the same timestamp
        // for both.
        reporter.updateRun { state ->
            state.copy(
                status = LaneStatus.FAILED,
                lanes = state.lanes + (scenario.id to LaneState(
                    scenario.id,
                    LaneStatus.FAILED,
                    "\u2715 $note",
                    note,
                    endedAt = now
                )),
                finishedAt = now,
                error = note
            )
        }
    }

    // Returns the first step in list order whose lane is FAILED, for example B for steps A, B, C
    // when only B failed. Keys combine the index and the name, so steps with the same name stay
    // distinct. Returns null when there is no run state or no step has failed.
    fun failedStepMessage(steps: List<ChainStep>): String? {
        val lanes = reporter.runState.value?.lanes ?: return null
        steps.forEachIndexed { index, step ->
            if (lanes[StepKeyFactory.stepKey(index, step.name)]?.status == LaneStatus.FAILED) {
                return step.name
            }
        }
        return null
    }

    suspend fun executeScenario(
        scenario: RequestContext,
        steps: List<ChainStep>,
        requests: List<ChainStep>,
        interactive: Boolean,
        strictMode: Boolean? = null,
        attempt: Int = 0,
        device: ConnectedDevice?,
        runRequest: RunRequestFactory,
        watchers: ResolvedWatchers? = null,
        detached: Boolean = false
    ): Int {
        // Falls back to Android when no device is known.
        val platform = device?.platform ?: DevicePlatform.ANDROID
        // Chooses between the last resolved name and the provider's current name for this
        // execution.
        val packageName = ScenarioNamer.pick(lastResolvedName, packageNameProvider())
        val exit = scenarioExecutor.execute(
            ExecutionRequest(
                scenario,
                steps,
                requests,
                platform,
                device,
                packageName,
                MutationOptions.Flags(interactive, strictMode == true),
                attempt,
                runRequest,
                watchers,
                detached
            )
        )
        // Only runs registered through setCurrentRun store the resolved name. It becomes
        // lastResolvedName, which picks the package name for the next execution.
        if (currentRun != null) {
            val resolvedName = ScenarioNamer.build(
                requests.map { it.target },
                lastFinishedStepIndex(scenario.id, steps),
                platform,
                packageName
            )
            // A resolved name equal to com.example.app is not stored, so the previous
            // lastResolvedName stays in place.
            if (resolvedName != "com.example.app") {
                lastResolvedName = resolvedName
            }
        }
        return exit
    }

    /** Index of the last step that passed or failed in the current state of this scenario, or -1. */
    private fun lastFinishedStepIndex(scenarioId: String, steps: List<ChainStep>): Int {
        // A run state that belongs to another scenario gives -1, just as a missing state does.
        val lanes = reporter.runState.value?.takeIf { it.key == scenarioId }?.lanes ?: return -1
        // Takes the highest finished index. For example, step 0 DONE, step 1 FAILED and step 2
        // pending gives 1.
        val last = steps.indices.lastOrNull { index ->
            val status = lanes[StepKeyFactory.stepKey(index, steps[index].name)]?.status
            status == LaneStatus.DONE || status == LaneStatus.FAILED
        }
        return last ?: -1
    }

    private fun recordResult(
        scenario: RequestContext,
        status: LaneStatus,
        startedAt: Long,
        endedAt: Long,
        failedStep: String?,
        run: DeviceSpec,
        errorMessage: String?
    ) {
        // startedAt may fall back to endedAt, which gives a duration of 0.
        val durationMs = endedAt - startedAt
        val fingerprint = outcomeMapper.forScenario(scenario)
        // Only DONE counts as passed; every other lane status is recorded as failed.
        val caseStatus = if (status == LaneStatus.DONE) CaseStatus.PASSED else CaseStatus.FAILED
        val outcome = fingerprint.build(
            caseStatus,
            startedAt,
            durationMs,
            errorMessage = errorMessage,
            deviceSelection = run.deviceName,
            platform = run.device?.platform
        )

        // Retained runs produce a report with an empty outcomes list; all other runs carry the
        // single outcome built above.
        reportWriter.write(
            RunReport(
                scenarioId = scenario.id,
                scenarioName = scenario.name,
                runType = ReportType.NORMAL,
                startedAtEpochMillis = startedAt,
                durationMs = durationMs,
                status = status,
                scenarioTag = scenario.tag,
                deviceSelection = run.deviceName,
                failureMessage = failedStep,
                deviceId = run.config.id,
                outcomes = if (run.retained) emptyList() else listOf(outcome)
            )
        )
    }
}
