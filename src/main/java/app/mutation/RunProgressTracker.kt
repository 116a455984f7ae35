package app.mutation

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Folds the executor's output lines into the logs of the lanes the store has. A progress line
 * (⏳ ✅ ❌ 🔲) replaces the earlier line of the same step; other lines are appended.
 */
internal class RunProgressTracker(
    private val scope: CoroutineScope,
    private val executor: DeviceRunService,
    private val statusStore: RunStateStore,
) {
    private val lines = ConcurrentHashMap<String, Pair<IncrementalLogMerger, List<String>>>()

    fun start() {
        scope.launch {
            executor.output.collect { out ->
                if (statusStore.getLane(out.laneId) == null) return@collect
                val (merger, current) = lines.getOrPut(out.laneId) { IncrementalLogMerger() to emptyList() }
                val key = IncrementalLogMerger.normalizeLine(out.line).takeIf { it != out.line.trim() }
                val next = merger.mergeLines(current, key, out.line)
                lines[out.laneId] = merger to next
                statusStore.updateLane(out.laneId) { it.copy(log = next.joinToString("\n"), logPath = out.logPath.ifEmpty { it.logPath }) }
            }
        }
    }
}
