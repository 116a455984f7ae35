package app.mutation

import ge.devtool.app.storage.SecretRedaction
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Runs a chain's scenarios one by one through [ScenarioRunner], each as a lane of the chain
 * state; the chain's profile, if any, applies to the whole chain. The scenario summaries are
 * written to the chain's output file.
 */
class ChainExecutionManager(
    private val configStore: SuiteStore,
    private val runLogger: RunStateStore,
    private val scenarioRunner: ScenarioRunner,
    private val accessibilityHook: AccessibilityRunHook,
    private val runSettings: RunSettings,
    private val deviceSelection: DeviceRegistry,
    profileLookup: ExecutionOptions,
    private val withConfig: suspend (String?, String?, suspend () -> Unit) -> Unit,
    outputSink: OutputSink,
) {
    private val queue = ConcurrentLinkedQueue<Int>()

    /** Lets the running scenario end and starts no further one. */
    fun clearQueue() = queue.clear()

    /** After a cancel: nothing more is queued, the running scenario and the chain end as stopped and are archived. */
    fun registerCallbacks() {
        queue.clear()
        if (runLogger.report.value == null) return
        runLogger.updateRun { RunStateNormalizer.normalize(it).copy(summary = STOPPED) }
        runLogger.finishRun()
        runLogger.updateChain { chain ->
            chain.copy(steps = chain.steps.mapValues { (_, s) -> if (s == LaneStatus.RUNNING) LaneStatus.FAILED else s })
        }
        runLogger.finishChain()
    }

    suspend fun runChain(name: String, entry: SuiteStore.Chain, isCancelled: () -> Boolean, spec: DeviceSpec) {
        queue.clear()
        queue.addAll(entry.steps.indices)
        spec.device?.let { deviceSelection.select(it.serial) }
        scenarioRunner.setCurrentRun(spec)
        // Read now: once cancelled, the chain state is archived or already a newer chain's.
        val output = runLogger.report.value?.outputPath
        val summary = mutableListOf<String>()
        try {
            withConfig(entry.profile, name) {
                while (!isCancelled()) {
                    val index = queue.poll() ?: break
                    val target = entry.steps[index]
                    val key = StepKeyFactory.stepKey(index, target)
                    runLogger.updateChain { it.copy(currentIndex = index, steps = it.steps + (key to LaneStatus.RUNNING)) }
                    val scenario = configStore.scenarios.value.firstOrNull { it.id == target }
                    accessibilityHook.reset()
                    val exit = try {
                        scenario?.let { scenarioRunner.runStandalone(it, false, true, null) } ?: 1
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A scenario that throws (a missing profile or device, a failed device tool) fails alone.
                        LogWriter.log(runLogger, LaneStatus.FAILED, System.currentTimeMillis(), e.message ?: "Run failed")
                        1
                    }
                    val note = SecretRedaction.redact(
                        if (scenario == null) "No scenario $target" else runLogger.runState.value?.let { it.error ?: it.summary }.orEmpty(),
                    )
                    runLogger.finishRun()
                    val status = if (exit == 0) LaneStatus.DONE else LaneStatus.FAILED
                    runLogger.updateChain { it.copy(steps = it.steps + (key to status), lanes = it.lanes + (key to note)) }
                    summary += "$target: ${status.name}${if (note.isBlank()) "" else " ($note)"}"
                    if (exit != 0 && runSettings.stopChainOnFailure) break
                }
            }
        } catch (e: CancellationException) {
            summary += "$name: $STOPPED"
            throw e
        } catch (e: Exception) {
            // The chain's own profile could not be applied: no scenario ran.
            LogWriter.write(runLogger, name, e.message ?: "Chain failed")
            summary += "$name: ${e.message}"
        } finally {
            scenarioRunner.clearCurrentRun()
            output?.let { path -> File(path).apply { parentFile?.mkdirs() }.writeText(summary.joinToString("\n", postfix = "\n")) }
            // A cancelled chain was archived by registerCallbacks; a newer chain may hold the state by now.
            if (currentCoroutineContext().isActive) runLogger.finishChain()
        }
    }

    private companion object {
        const val STOPPED = "Stopped by user"
    }
}
