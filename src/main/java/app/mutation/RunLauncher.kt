package app.mutation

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
     * A run is known by its log path, as its output and its exit may reach their collectors in either order.
     */
    fun launch(lookup: (String) -> Pair<String, String>?): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        // The log path of the run whose lane is open, by name, and those of the runs that have ended.
        val openRuns = HashMap<String, String>()
        val ended = HashSet<String>()
        fun openLane(name: String): Boolean {
            val (appId, label) = lookup(name) ?: return false
            config.putLane(name, LaneState(id = name, status = LaneStatus.RUNNING, tag = label, message = appId, startedAt = System.currentTimeMillis()))
            return true
        }
        launch(start = CoroutineStart.UNDISPATCHED) {
            deviceService.output.collect { out ->
                synchronized(openRuns) {
                    // A later run of the same name opens a new lane.
                    if (out.logPath !in ended && openRuns[out.laneId] != out.logPath && openLane(out.laneId)) openRuns[out.laneId] = out.logPath
                }
            }
        }
        deviceService.logs.collect { exit ->
            synchronized(openRuns) {
                ended += exit.logPath
                // An exit that comes before any output line of its run opens the lane itself.
                if (!openRuns.remove(exit.laneId, exit.logPath) && !openLane(exit.laneId)) return@collect
                config.updateLane(exit.laneId) {
                    it.copy(status = if (exit.exitCode == 0) LaneStatus.DONE else LaneStatus.FAILED, exitCode = exit.exitCode, pid = exit.pid, endedAt = System.currentTimeMillis())
                }
            }
        }
    }
}
