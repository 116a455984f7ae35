package app.mutation

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Shows parallel runs as lanes: a run whose name resolves gets a lane, ended by its exit. */
class RunLauncher(
    private val scope: CoroutineScope,
    private val deviceService: DeviceRunService,
    private val config: RunStateStore,
) {
    /**
     * [lookup] gives a run name's app id and label, or null for a name that isn't a pending parallel run.
     * Both flows are subscribed before this returns, so a run started right after is seen from its first line.
     */
    fun launch(lookup: (String) -> Pair<String, String>?): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        // Names whose lane is open; a later run of the same name opens a new lane.
        val launched = ConcurrentHashMap.newKeySet<String>()
        launch(start = CoroutineStart.UNDISPATCHED) {
            deviceService.output.collect { out ->
                if (out.laneId in launched) return@collect
                val (appId, label) = lookup(out.laneId) ?: return@collect
                launched += out.laneId
                config.putLane(out.laneId, LaneState(id = out.laneId, status = LaneStatus.RUNNING, tag = label, message = appId, startedAt = System.currentTimeMillis()))
            }
        }
        deviceService.logs.collect { exit ->
            if (!launched.remove(exit.laneId)) return@collect
            config.updateLane(exit.laneId) {
                it.copy(status = if (exit.exitCode == 0) LaneStatus.DONE else LaneStatus.FAILED, exitCode = exit.exitCode, pid = exit.pid, endedAt = System.currentTimeMillis())
            }
        }
    }
}
