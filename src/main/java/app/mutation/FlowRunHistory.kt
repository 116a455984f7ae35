/*
 * Binds BoundedHistory to FlowRun items keyed by flowId, keeping 50 runs per flow by default. The
 * companion builds the store on flow_run_history.json, either in a workspace's data directory or
 * in AppPaths.dataDir.
 */
package app.mutation

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore

import java.io.File

class FlowRunHistory(
    store: ConfigStore<Map<String, List<FlowRun>>>,
    limit: Int = 50
) {
    private val runHistory = BoundedHistory(store, limit) { it.flowId }

    fun getRunsFor(flowId: String): List<FlowRun> = runHistory.itemsFor(flowId)

    /**
     * Returns the runs pushed out by the cap.
     */
    fun append(run: FlowRun): List<FlowRun> = runHistory.append(run)

    fun clearRuns(flowId: String): List<FlowRun> = runHistory.removeFor(flowId)

    companion object {
        private fun historyStore(dir: File): ConfigStore<Map<String, List<FlowRun>>> =
            BoundedHistory.createStore(
                "flow_run_history.json", FlowRun.serializer(), dir,
            )

        fun forWorkspace(workspaceDir: String): FlowRunHistory =
            FlowRunHistory(historyStore(AppPaths.dataDirFor(workspaceDir)))

        fun forDataDir(): FlowRunHistory =
            FlowRunHistory(historyStore(AppPaths.dataDir))
    }
}
