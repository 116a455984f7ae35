package app.mutation

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Folds the executor's output lines into the logs of the lanes the store has. A progress line
 * (⏳ ✅ ❌ 🔲) replaces the earlier line of the same step; other lines are appended. A lane
 * started anew (another startedAt) begins an empty log.
 */
internal class RunProgressTracker(
    private val scope: CoroutineScope,
    private val executor: DeviceRunService,
    private val statusStore: RunStateStore,
) {
    private class Log(val startedAt: Long?, val merger: IncrementalLogMerger, val lines: List<String>)

    private val logs = ConcurrentHashMap<String, Log>()

    fun start() {
        // Undispatched, so it listens before any run can print.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            executor.output.collect { out ->
                val lane = statusStore.getLane(out.laneId) ?: return@collect
                val log = logs[out.laneId]?.takeIf { it.startedAt == lane.startedAt }
                    ?: Log(lane.startedAt, IncrementalLogMerger(), emptyList())
                val key = IncrementalLogMerger.normalizeLine(out.line).takeIf { it != out.line.trim() }
                val next = log.merger.mergeLines(log.lines, key, out.line)
                logs[out.laneId] = Log(lane.startedAt, log.merger, next)
                statusStore.updateLane(out.laneId) { it.copy(log = next.joinToString("\n"), logPath = out.logPath.ifEmpty { it.logPath }) }
            }
        }
    }
}
