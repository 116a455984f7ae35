/*
 * Starts and stops runs of named chains and single scenarios, wiring the shared stores into one
 * ScenarioRunner and one ChainExecutionManager, both of which send profile-bound steps through
 * executeWithConfig. startRun looks up a chain, records its start and output path, then launches a
 * coroutine that waits for pending cleanup and holds a lock while the pipeline runs the chain.
 * startRun refuses while either a chain job or a scenario is running, but startSession only checks
 * the chain job. cancelRun tears down the current job and then re-registers the pipeline
 * callbacks.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RunController(
    private val scope: CoroutineScope,
    private val configStore: SuiteStore,
    private val artifactStore: DeviceRunService,
    private val runLogger: RunStateStore,
    private val deviceSelection: DeviceRegistry,
    private val profileLookup: ExecutionOptions,
    private val runSettings: RunSettings,
    private val nameSupplier: () -> String?,
    private val sessionFactory: SessionFactory,
    private val connectedCheck: () -> Boolean,
    private val outputSink: OutputSink,
    private val stepsProvider: () -> List<StepSpec> = { emptyList() },
    private val defaultStepProvider: () -> StepSpec? = { null },
    private val contextProvider: () -> RunEnvironment? = { null },
    private val platformProvider: () -> DeviceConnection? = { null },
    private val cleanupHandler: RunCleaner = RunCleaner(),
    private val lockGate: RunLock = RunLock.create(),
) {

    // Wraps a step in a device config profile; only executeWithConfig calls it.
    private val configRunner = ConfigRunner(sessionFactory)
    // Incremented once per startRun; each launched chain keeps its own value and compares it with
    // the latest one.
    private val runCounter = AtomicLong()

    // Messages from the hook go to runLogger through logEntry, and its enabled state is read again
    // from connectedCheck each time.
    private val accessibilityHook = AccessibilityRunHook(
        scope = scope,
        isEnabled = connectedCheck,
        log = { source, message -> logEntry(source, message) },
    )

    private val scenarioRunner = ScenarioRunner(
        scope = scope,
        scenarioRepository = configStore,
        deviceSession = artifactStore,
        reporter = runLogger,
        deviceSource = deviceSelection,
        executionOptions = profileLookup,
        storage = runSettings,
        packageNameProvider = { nameSupplier().orEmpty() },
        progressTracker = accessibilityHook,
        stepInvoker = { profileName, sourceName, block ->
            executeWithConfig(profileName, sourceName, block)
        },
        resultSink = outputSink,
        stepsSource = stepsProvider,
        firstStepSource = defaultStepProvider,
        firstDeviceSource = contextProvider,
        deviceProvider = platformProvider,
        cancelHandler = cleanupHandler,
    )

    private val pipeline = ChainExecutionManager(
        configStore = configStore,
        runLogger = runLogger,
        scenarioRunner = scenarioRunner,
        accessibilityHook = accessibilityHook,
        runSettings = runSettings,
        deviceSelection = deviceSelection,
        profileLookup = profileLookup,
        withConfig = { profileName, sourceName, block ->
            executeWithConfig(profileName, sourceName, block)
        },
        outputSink = outputSink,
    )

    // Volatile so that isRunning and startSession, called from other threads, see the latest job.
    @Volatile
    private var activeJob: Job? = null

    fun stopPipeline() {
        pipeline.clearQueue()
    }

    fun flushLog() {
        runLogger.finishRun()
    }

    // A null job counts as not running, so this is true only when a chain job is active or the
    // scenario runner reports itself running.
    fun isRunning(): Boolean = activeJob?.isActive == true || scenarioRunner.isRunning()

    fun resetSession() {
        scenarioRunner.stop()
    }

    // The cleanup handler gets the job before it is cancelled; clearing the field means later
    // isRunning checks no longer see this job.
    fun cancelRun() {
        cleanupHandler.cancel(activeJob)
        activeJob?.cancel()
        activeJob = null
        pipeline.registerCallbacks()
    }

    fun startRun(
        name: String,
        restart: Boolean = false,
    ): Boolean {
        // An unknown name, a run already in progress or a chain with no steps all return false
        // before anything is logged.
        val entry = configStore.chains.value.firstOrNull { it.name == name } ?: return false
        if(isRunning()) return false
        if(entry.steps.isEmpty()) return false
        runLogger.startChain(name, entry.title, entry.steps)
        val device = deviceSelection.selectedDevice.value
        val spec =
            DeviceSpec(
                device = device,
                config = RunRequestFactory.create(name, System.currentTimeMillis(), restart),
            )
        // If no file is returned, the chain state records a null output path.
        val output = artifactStore.fileFor(name, spec.config.id)
        runLogger.updateChain { applyOutputPath(spec, output?.absolutePath, it) }
        accessibilityHook.reset()
        val current = runCounter.incrementAndGet()
        // The job is lazy so that activeJob is assigned before the body can run and finish.
        val job =
            scope.launch(start = CoroutineStart.LAZY) {
                // Waits for cleanup from an earlier cancel before taking the lock, so two chains
                // never prepare output or run at the same time.
                cleanupHandler.awaitCleanup()
                lockGate.withLock {
                    spec.config.outputDir?.let { artifactStore.prepare(it) }
                    // If this run captured 3 and a later startRun raises the counter to 4,
                    // isCancelled returns true for this run.
                    pipeline.runChain(
                        name = name,
                        entry = entry,
                        // a newer run supersedes this one
                        isCancelled = { current != runCounter.get() },
                        spec = spec,
                    )
                }
            }
        activeJob = job
        job.start()
        return true
    }

    fun startSession(
        name: String,
        index: Int = 0,
        fresh: Boolean = false,
        quiet: Boolean = false,
    ): Boolean {
        // Only the chain job is checked here; any check for a scenario already in progress is left
        // to scenarioRunner.startRun.
        if(activeJob?.isActive == true) return false
        return scenarioRunner.startRun(name, index, fresh, quiet)
    }

    fun fetchForPlatform(name: String, platform: DevicePlatform): Any? = scenarioRunner.prepareRun(name, platform)

    private fun logEntry(source: String?, message: String?) {
        LogWriter.write(runLogger, source, message)
    }

    // A null profileName runs the block directly, with no device or profile needed. Otherwise a
    // missing profile or a missing selected device throws IllegalStateException before the block
    // runs, and log messages are written only when logName is non-null.
    private suspend fun <T> executeWithConfig(
        profileName: String?,
        logName: String?,
        block: suspend () -> T,
    ): T {
        if(profileName == null) return block()
        val profile = profileLookup.find(profileName)
            ?: throw IllegalStateException("Device config profile is missing or was deleted.")
        val device = deviceSelection.selectedDevice.value
            ?: throw IllegalStateException("Select a device before running with device config \"${profile.name}\".")
        return configRunner.run(device, profile, { message -> logName?.let { logEntry(it, message) } }, block)
    }

    // Copies the state and replaces only label and outputPath, keeping every other field.
    private fun applyOutputPath(
        spec: DeviceSpec,
        path: String?,
        state: ChainState,
    ): ChainState =
        state.copy(label = spec.config.label, outputPath = path)
}
