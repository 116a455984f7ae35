/*
 * Runs a check across connected devices and exposes three flows: the pending request (state), the
 * current or last run (runState) and a queued flag. launchRun validates a request, marks it
 * blocked, then connects devices and runs strength checks on scope. It hands off to beginRun only
 * if that same blocked state is still current and nothing is busy. beginRun publishes a
 * RunSnapshot and starts a job that waits for the cleaner, holds deviceMutex while commands run,
 * and then records a final status. Status changes apply only to the active snapshot with a
 * matching id, and each one that applies is saved to history and the recorder.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Facade — composes MutationFixer + DeviceSessions + RunRecorder into one API
class MutationRunManager(
    private val scope: CoroutineScope,
    private val artifactStore: DeviceRunService,
    private val strengthCheck: (RunUiState, ConnectedDevice) -> Result<StrengthResult>,
    private val isBusy: () -> Boolean = { false },
    private val settingsProvider: () -> RunSettings = { RunSettings() },
    private val history: MutationHistory? = null,
    scenarios: (String) -> List<DeviceScenario> = { emptyList() },
    tags: (String) -> List<String> = { emptyList() },
    project: ScenarioSource? = null,
    name: (String) -> String? = { null },
    addToIgnoreList: ((String, (String) -> Result<String>) -> Result<Unit>)? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = System::currentTimeMillis,
    private val blockReason: () -> String? = { null },
    private val cleaner: RunCleaner = RunCleaner(),
    private val deviceMutex: RunLock = RunLock.create(),
) {
    // The request awaiting the user; null means none. launchRun compares it by identity to spot a
    // replaced request.
    private val mutableState = MutableStateFlow<RunUiState?>(null)
    val state: StateFlow<RunUiState?> = mutableState.asStateFlow()

    // Snapshot of the running or last finished run; it stays after the run ends until resetIfIdle
    // clears it.
    private val mutableRunState = MutableStateFlow<RunSnapshot?>(null)
    val runState: StateFlow<RunSnapshot?> = mutableRunState.asStateFlow()

    // Raised when a request arrives during an active run, and also by beginRun when a run starts.
    private val queuedFlag = MutableStateFlow(false)
    val queuedState: StateFlow<Boolean> = queuedFlag.asStateFlow()

    val connectionPool: MutationFixer = MutationFixer(project, name, addToIgnoreList, dispatcher)
    // connectionPool::project is a bound property reference, so each read sees the pool's current
    // project.
    val deviceSessions: DeviceSessions = DeviceSessions(scope, artifactStore, connectionPool::project, dispatcher)
    val recorder: RunRecorder = RunRecorder(scope, artifactStore, history, scenarios, tags, deviceSessions, connectionPool::mapUnitsByName, dispatcher)

    // Latest started run job; cancelRun cancels it.
    private var runJob: Job? = null

    // ── UI state management ──
    fun showSelection(title: String, subtitle: String, count: Int) {
        val active = mutableRunState.value
        // While a run is active the selection is not shown; only the queued flag is raised.
        if (active?.isActive == true) {
            queuedFlag.value = true
        } else {
            mutableState.value = RunUiState(
                title, subtitle, count,
                settingsProvider(), isBusy(),
            )
        }
    }

    // The count is the sum of step weights, e.g. steps weighing 2 and 3 give 5.
    fun publishRun(title: String, subtitle: String, steps: List<StepItem>, autoStart: Boolean = false) {
        val active = mutableRunState.value
        if (active?.isActive == true) queuedFlag.value = true else
            mutableState.value = RunUiState(
                title, subtitle,
                steps.sumOf { it.weight },
                settingsProvider(), isBusy(),
                isScenario = true, autoStart = autoStart, steps = steps,
            )
    }

    fun clearState() { mutableState.value = null }

    // ── Run lifecycle ──
    fun launchRun(ui: RunUiState, plan: RunPlan, record: RunRecord) {
        val active = mutableRunState.value
        // Ignored silently while a run is active, the app is busy or this request is already
        // launching.
        if (active?.isActive == true || isBusy() || ui.blocked) return
        val block = blockReason()
        if (block != null) {
            mutableState.value = ui.copy(error = block)
            return
        }
        if (plan.devices.isEmpty()) {
            mutableState.value = ui.copy(error = "Pick a device")
            return
        }

        // This copy marks the launch as in flight and also serves as the identity token checked
        // after connecting.
        val blocked = ui.copy(blocked = true, error = null)
        mutableState.value = blocked
        scope.launch {
            val prepared = connectDevices(ui, plan, record)
            // A newer state replaced this request while the devices were connecting
            if (mutableState.value !== blocked) {
                // Connections opened for a superseded request are closed, not leaked.
                prepared.getOrNull()?.first?.let { closeRuns(it) }
                return@launch
            }
            prepared.fold(
                onSuccess = { (runs, connectedRecord) ->
                    if (isBusy()) {
                        closeRuns(runs)
                        mutableState.value = ui.copy(error = "Another run is using the device. Start when it ends.")
                    } else {
                        mutableState.value = null
                        beginRun(ui, plan, connectedRecord, runs)
                    }
                },
                onFailure = { e ->
                    AppLogger.w("MutationRunManager", "Strength check not started: ${e.message}")
                    mutableState.value = ui.copy(error = e.message ?: e::class.simpleName)
                },
            )
        }
    }

    // The project probe runs on dispatcher, and the blocking strength checks run interruptibly.
    // Cancellation is rethrown so a cancelled launch is not turned into an error result.
    private suspend fun connectDevices(ui: RunUiState, plan: RunPlan, record: RunRecord): Result<Pair<List<DeviceRun>, RunRecord>> =
        try {
            val devices = connectionPool.project?.let { project ->
                withContext(dispatcher) { DeviceProbe.forProject(project) }
            } ?: DeviceProbe.empty()
            val runs = runInterruptible { checkStrengths(plan, ui) }
            Result.success(Pair(runs, record.copy(devices = devices)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    private fun beginRun(ui: RunUiState, plan: RunPlan, record: RunRecord, runs: List<DeviceRun>) {
        // The id joins the title and clock, e.g. title Login at clock 42 gives "mutate_Login_42".
        val id = "mutate_${ui.title}_${clock()}"
        // A chain takes precedence over a scenario, and UNIT is the fallback.
        val kind = when {
            ui.isChain -> RunKind.CHAIN
            ui.isScenario -> RunKind.SCENARIO
            else -> RunKind.UNIT
        }
        val now = clock()
        // Units are taken from the first run's result only.
        val unitsMap = connectionPool.mapUnitsByName(runs.first().result)
        // A step chain is built only when more than one run exists.
        val chain = if (runs.size > 1) StepChainFactory.create(id, runs) else emptyList()
        val devices = if (plan.tracksDevices) {
            plan.devices.map { DeviceProgress(it.serial, it.displayName, it.platform) }
        } else {
            emptyList()
        }

        mutableRunState.value = RunSnapshot(
            id = id,
            title = ui.subtitle,
            deviceLabel = runLabel(plan),
            startedAt = now,
            scenarioName = ui.title,
            kind = kind,
            unitsByName = unitsMap,
            chain = chain,
            devices = devices,
        )
        queuedFlag.value = true

        // Started lazily so that runJob is set before the body runs and a cancel can reach it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Waits for the previous run's cleanup before taking the device lock.
                cleaner.awaitCleanup()
                deviceMutex.withLock {
                    executeRuns(id, runs, record)
                }
                // Reached only if executeRuns returned, which means no command failed.
                updateStatus(RunStatus.DONE, null, id)
            } catch (e: CancellationException) {
                updateStatus(RunStatus.CANCELLED, null, id)
                throw e
            } catch (e: Exception) {
                failRun(e, id)
            }
        }
        // Runs on every outcome and closes the connections. Errors that are not Exceptions escape
        // the body's catch and are failed here. updateStatus changes only a snapshot still
        // reporting isActive, so this CANCELLED call applies only if no final status took effect.
        job.invokeOnCompletion { cause ->
            closeRuns(runs)
            if (cause != null && cause !is CancellationException) {
                failRun(cause, id)
            } else {
                updateStatus(RunStatus.CANCELLED, null, id)
            }
        }
        // runJob is assigned before start, so cancelRun can reach the job from its first step.
        runJob = job
        job.start()
    }

    // Only an active run can be cancelled. The snapshot shows CANCELLING until the job records
    // CANCELLED, and the cleaner gets the job before the job itself is cancelled.
    fun cancelRun() {
        val active = mutableRunState.value
        if (active?.isActive != true) return
        mutableRunState.update { it?.copy(status = RunStatus.CANCELLING) }
        cleaner.cancel(runJob)
        runJob?.cancel()
    }

    // Queues only when some snapshot exists, whether active or finished.
    fun queueRequest() { if (mutableRunState.value != null) queuedFlag.value = true }
    fun dismissQueued() { queuedFlag.value = false }
    // Clears a finished run and the queued flag, and does nothing while a run is active.
    fun resetIfIdle() {
        val active = mutableRunState.value
        if (active?.isActive == true) return
        queuedFlag.value = false
        mutableRunState.value = null
    }

    // ── Run update helpers ──
    private fun failRun(e: Throwable, id: String) {
        val active = mutableRunState.value
        // Logs only while the matching run is still active, so a run that already ended is not
        // logged again.
        if (active != null && active.id == id && active.isActive) AppLogger.e("MutationRunManager", "Strength check failed", e)
        val message = e.message ?: e::class.simpleName
        updateStatus(RunStatus.FAILED, message, id)
    }

    private fun updateStatus(status: RunStatus, message: String?, id: String) {
        // update may run its lambda more than once under contention, so finished is reset at the
        // start of each attempt.
        var finished: RunSnapshot? = null
        mutableRunState.update {
            finished = null
            if (it != null && it.isActive && it.id == id) {
                it.copy(status = status, stage = null, error = message, finishedAt = clock()).also { p -> finished = p }
            } else { it }
        }
        // History is saved outside update so the save runs once.
        finished?.let { saveHistory(it) }
    }

    private fun saveHistory(snapshot: RunSnapshot) {
        // If the mapper yields no entry, nothing is saved or recorded.
        val entry = HistoryMapper.toEntry(snapshot) ?: return
        try {
            // A failure to save history is logged, and the recorder still gets the entry.
            history?.add(entry)
        } catch (e: Throwable) {
            AppLogger.e("MutationRunManager", "Couldn't keep the check in the history", e)
        }
        recorder.record(entry)
    }

    /**
     * Runs each check's commands on each device of its entry, the ignore list handed on in
     * DEVTOOL_IGNORE, counting passes and failures into the snapshot of [id]; any failure fails
     * the check.
     */
    private suspend fun executeRuns(id: String, runs: List<DeviceRun>, record: RunRecord) {
        // One "scope<TAB>target" line per ignore entry, e.g. two entries give "a\tb\nc\td".
        val ignore = record.devices.entries.joinToString("\n") { "${it.scope}\t${it.target}" }
        // Commands run one at a time: every command of a run on every device of its entry, so 2
        // devices and 3 commands make 6 calls.
        for (run in runs) for (device in run.entry.devices) for (command in run.result.commands) {
            mutableRunState.update { if (it?.id == id) it.copy(stage = "${device.displayName}: $command") else it }
            // An exit code of 0 counts as a pass, and any other code counts as a failure.
            val passed = artifactStore.runCommand(command, device.serial, device.platform, mapOf("DEVTOOL_IGNORE" to ignore)) == 0
            mutableRunState.update { snapshot ->
                if (snapshot?.id != id) return@update snapshot
                snapshot.copy(
                    passCount = snapshot.passCount + if (passed) 1 else 0,
                    failCount = snapshot.failCount + if (passed) 0 else 1,
                    devices = snapshot.devices.map {
                        // Only the matching device's counters move. When the plan does not track
                        // devices the list is empty, so only the totals change.
                        if (it.serial != device.serial) it else if (passed) it.copy(passed = it.passed + 1) else it.copy(failed = it.failed + 1)
                    },
                )
            }
        }
        // The failure count is read back from the snapshot. For example, 2 failures throw
        // IllegalStateException("2 run(s) failed"), which beginRun turns into FAILED.
        val failed = mutableRunState.value?.takeIf { it.id == id }?.failCount ?: 0
        check(failed == 0) { "$failed run(s) failed" }
    }

    // ── Device helpers ──
    private fun checkStrengths(plan: RunPlan, ui: RunUiState): List<DeviceRun> {
        val runs = mutableListOf<DeviceRun>()
        try {
            for (entry in plan.entries) {
                // Each entry is checked against its first device only, and a failed Result throws
                // here.
                val result = strengthCheck(ui, entry.devices.first()).getOrThrow()
                runs += DeviceRun(entry, result)
            }
            return runs.toList()
        } catch (e: Throwable) {
            // Connections opened for earlier entries are closed before the failure propagates.
            closeRuns(runs)
            throw e
        }
    }

    private fun closeRuns(runs: List<DeviceRun>) {
        // Runs without a connection are skipped.
        runs.forEach { it.result.connection?.close() }
    }

    // ── Label helpers ──
    private fun runLabel(plan: RunPlan): String =
        plan.entries.singleOrNull()?.devices?.joinToString(", ") { it.label() }
            ?: plan.entries.joinToString(" · ") { "${platformLabel(it.platform)} ${it.devices.size}" }

    // distinct() shows the value only once when the display name equals the serial.
    private fun ConnectedDevice.label(): String = listOf(displayName, serial).distinct().joinToString(" · ")

}
