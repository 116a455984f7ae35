package app.mutation

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Runs a chain's scenarios one by one through [ScenarioRunner], each as a lane of the chain
 * state; the chain's profile, if any, applies to the whole chain. The scenario summaries are
 * written to the chain's output file.
 */
class ChainExecutionManager(
    private val configStore: SuiteStore,
    private val runLogger: RunStateStore,
    private val scenarioRunner: ScenarioRunner,
    private val runGuard: AccessibilityRunHook,
    private val runSettings: RunSettings,
    private val deviceSelection: DeviceRegistry,
    profileLookup: ExecutionOptions,
    private val withConfig: suspend (String?, String?, suspend () -> Unit) -> Unit,
    outputSink: OutputSink,
) {
    private val queue = ConcurrentLinkedQueue<Int>()

    /** Lets the running scenario end and starts no further one. */
    fun clearQueue() = queue.clear()

    /** After a cancel: nothing more is queued and the chain state is archived. */
    fun registerCallbacks() {
        queue.clear()
        runLogger.finishChain()
    }

    suspend fun runChain(name: String, entry: SuiteStore.Chain, isCancelled: () -> Boolean, spec: DeviceSpec) {
        queue.clear()
        queue.addAll(entry.steps.indices)
        spec.device?.let { deviceSelection.select(it.serial) }
        scenarioRunner.setCurrentRun(spec)
        val summary = mutableListOf<String>()
        try {
            withConfig(entry.profile, name) {
                while (!isCancelled()) {
                    val index = queue.poll() ?: break
                    val target = entry.steps[index]
                    val key = StepKeyFactory.stepKey(index, target)
                    runLogger.updateChain { it.copy(currentIndex = index, steps = it.steps + (key to LaneStatus.RUNNING)) }
                    val scenario = configStore.scenarios.value.firstOrNull { it.id == target }
                    runGuard.reset()
                    val exit = scenario?.let { scenarioRunner.runStandalone(it, false, true, null) } ?: 1
                    val note = if (scenario == null) "No scenario $target" else runLogger.runState.value?.summary.orEmpty()
                    runLogger.finishRun()
                    val status = if (exit == 0) LaneStatus.DONE else LaneStatus.FAILED
                    runLogger.updateChain { it.copy(steps = it.steps + (key to status), lanes = it.lanes + (key to note)) }
                    summary += "$target: ${status.name}${if (note.isBlank()) "" else " ($note)"}"
                    if (exit != 0 && runSettings.stopChainOnFailure) break
                }
            }
        } finally {
            scenarioRunner.clearCurrentRun()
            runLogger.report.value?.outputPath?.let { path -> File(path).apply { parentFile?.mkdirs() }.writeText(summary.joinToString("\n", postfix = "\n")) }
            runLogger.finishChain()
        }
    }
}
