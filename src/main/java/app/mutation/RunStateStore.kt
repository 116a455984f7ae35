package app.mutation

import ge.devtool.app.storage.SecretRedaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Reactive store for live test execution state.
 *
 * Tracks:
 *  - [suites]: individual test suite lanes.
 *  - [runState]: the current run and its step lanes.
 *  - [report]: the current chain.
 *
 * Views collect [StateFlow] instances and observe changes in real-time.
 * Mutations are atomic via [MutableStateFlow.update]; lane logs and run summaries are scrubbed
 * by [SecretRedactor] before they become part of the observed state.
 */
class RunStateStore : TestRunStore {
    // ── Suite lanes ──
    private val _suites = MutableStateFlow<Map<String, LaneState>>(emptyMap())
    @get:JvmName("suitesFlow") val suites: StateFlow<Map<String, LaneState>> = _suites.asStateFlow()

    // ── Run lifecycle ──
    private val _runState = MutableStateFlow<RunState?>(null)
    @get:JvmName("runStateFlow") val runState: StateFlow<RunState?> = _runState.asStateFlow()

    // ── Chain lifecycle ──
    private val _chainState = MutableStateFlow<ChainState?>(null)
    @get:JvmName("reportFlow") val report: StateFlow<ChainState?> = _chainState.asStateFlow()

    // Archive of replaced or finished runs and chains.
    private val controller = TranslationStateStore()
    override fun getController(): TranslationStateStore = controller

    // Archived runs, keyed by string
    private val runArchive = TranslationStateStore()
    @get:JvmName("runStatesFlow") val runStates: StateFlow<Map<String, RunState>> = runArchive.states

    // Kotlin properties can't override the interface's Java getters, so these hand the flows on.
    override fun getSuites(): StateFlow<Map<String, TranslationEntry>> = suites
    override fun getRunState(): StateFlow<RunState?> = runState
    override fun getReport(): StateFlow<ChainState?> = report
    override fun getRunStates(): StateFlow<Map<String, RunState>> = runStates

    /**
     * This drops the key from runStates only; the controller archive keeps its copy.
     */
    override fun selectRun(key: String) {
        runArchive.removeState(key)
    }

    /**
     * Archive a [RunState] into both archives. Null is passed on as is.
     */
    private fun archiveRun(run: RunState?) {
        controller.recordState(run)
        runArchive.recordState(run)
    }

    // ── Lane operations ──

    fun getLane(key: String): LaneState? = _suites.value[key]

    fun putLane(key: String, lane: LaneState) {
        // The scrub runs before the atomic update, outside any retry.
        val redacted = SecretRedactor.scrubLane(lane)
        _suites.update { it + (key to redacted) }
    }

    fun updateLane(key: String, update: (LaneState) -> LaneState) {
        // MutableStateFlow.update can retry the lambda under contention, so the update function
        // may run more than once.
        _suites.update { current ->
            val lane = current[key] ?: return@update current
            val next = SecretRedactor.scrubLane(update(lane))
            current + (key to next)
        }
    }

    fun removeLane(key: String) {
        _suites.update { it - key }
    }

    // ── Run operations ──

    fun startRun(key: String, steps: List<ChainStep>) {
        val stepMap = steps.mapIndexed { index, step ->
            StepKeyFactory.stepKey(index, step.name) to LaneState(tag = step.name, status = LaneStatus.PENDING)
        }.toMap()
        // Archive the previous run before replacing it
        archiveRun(_runState.value)
        // This is set directly, so these pending lanes skip scrubbing.
        _runState.value = RunState(
            key = key,
            status = LaneStatus.RUNNING,
            currentIndex = 0,
            lanes = stepMap,
            startedAt = System.currentTimeMillis(),
        )
        // Mark first step as running, no-op when there are no steps.
        steps
            .firstOrNull()
            ?.let { first ->
                val firstKey = StepKeyFactory.stepKey(0, first.name)
                // This goes through updateRun, so it replaces the PENDING lane under the same key
                // and is scrubbed.
                putLaneInRun(firstKey, LaneState(tag = first.name, status = LaneStatus.RUNNING, startedAt = System.currentTimeMillis()))
            }
    }

    fun putLaneInRun(key: String, lane: LaneState) {
        updateRun { run -> withLane(key, lane, run) }
    }

    fun updateRun(update: (RunState) -> RunState) {
        // Unchanged lanes are only skipped by the scrub when the value matches the last update's
        val nowSecond = SecretRedaction.now()
        val stale = nowSecond == lastRedactTime

        // With no current run the update lambda never runs and the state stays null.
        _runState.update { current ->
            current?.let {
                val updated = update(it)
                // Identity checks need the pre-update run, so previous is passed only within one
                // SecretRedaction.now() value; lastRedactTime starts at -1, so the first call
                // always scrubs everything.
                SecretRedactor.scrubRun(updated, previous = it.takeIf { stale })
            }
        }

        // This is recorded even when there is no run, so the next call in the same time value
        // still gets the skip.
        lastRedactTime = nowSecond
    }

    @Volatile
    private var lastRedactTime: Long = -1L

    fun finishRun() {
        // Snapshot the live run before clearing it
        archiveRun(_runState.value)
        // Until the next startRun, updateRun and putLaneInRun do nothing.
        _runState.value = null
    }

    // ── Chain operations ──

    fun startChain(key: String, name: String, steps: List<String>) {
        // Archive the previous chain before replacing it
        controller.recordSettings(_chainState.value)
        val stepMap = steps.mapIndexed { index, target ->
            StepKeyFactory.stepKey(index, target) to LaneStatus.PENDING
        }.toMap()
        _chainState.value =
            ChainState(
                key = key,
                name = name,
                targets = steps,
                currentIndex = 0,
                steps = stepMap,
                startedAt = System.currentTimeMillis(),
            )
    }

    fun updateChain(update: (ChainState) -> ChainState) {
        _chainState.update { current ->
            current?.let { update(it) }
        }
    }

    fun finishChain() {
        // Archive the current chain before clearing it
        controller.recordSettings(_chainState.value)
        _chainState.value = null
    }

    // ── Helpers ──

    private fun withLane(key: String, lane: LaneState, run: RunState): RunState {
        // An existing lane under the key is replaced; scrubbing is left to updateRun.
        val updated = run.lanes + (key to lane)
        return run.copy(lanes = updated)
    }
}
