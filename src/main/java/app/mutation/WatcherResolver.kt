/*
 * Turns a request's watcher selections into resolved watchers. Each selection path is matched
 * against the current steps from watcherSupplier. Matched steps run one at a time through
 * SessionRunner.runEach inside an interruptible blocking call, and each successful run's target is
 * bound through WatcherBinding. A selection is reported through onError and dropped when its step
 * is missing, its run fails or its binding fails.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

class WatcherResolver(
    private val watcherSupplier: () -> List<ChainStep>,
    private val runner: SessionRunner,
) {
    suspend fun resolveWatchers(
        request: RequestContext,
        steps: List<ChainStep>,
        dev: ConnectedDevice?,
        conn: DeviceConnection?,
        onError: (String) -> Unit,
    ): ResolvedWatchers? {
        // With no selections, this returns null before calling the supplier or the runner.
        if (request.watchers.isEmpty()) return null
        val currentSteps = watcherSupplier()
        val matched =
            request.watchers.mapNotNull { selection ->
                val step = currentSteps.find { it.id == selection.path }
                // The message uses the last path segment because no step, and so no label, was
                // found.
                if (step == null) {
                    onError(
                        unusedWatcherMessage(
                            selection.path.substringAfterLast('/'),
                            "its unit is missing",
                        )
                    )
                    null
                } else step to selection
            }
        // runEach returns one result per unit in order, so runs lines up with matched by index,
        // which the zip below relies on.
        val runs =
            runInterruptible { runner.runEach(request, steps, matched.map { it.first }, conn, dev) }
        // Checks for cancellation after the blocking call returns, before any errors are reported.
        currentCoroutineContext().ensureActive()
        val platform = dev?.platform ?: DevicePlatform.ANDROID
        val candidates =
            matched.zip(runs).map { (match, result) ->
                val (step, selection) = match
                result.fold(
                    onSuccess = { resolveWatcher(step, it.target, selection.index, onError) },
                    onFailure = {
                        onError(
                            unusedWatcherMessage(step.label, "its test data doesn't resolve: ${it.message}")
                        )
                        null
                    },
                )
            }
        // Returns null when every candidate was dropped, for example when both of two selections
        // fail, rather than an empty ResolvedWatchers.
        return ResolvedWatchers(
            candidates.filterNotNull().takeIf { it.isNotEmpty() } ?: return null,
        )
    }

    private fun resolveWatcher(
        step: ChainStep,
        name: String,
        idx: Int,
        onError: (String) -> Unit,
    ): ResolvedWatcher? {
        // A failed binding is reported with its message and skipped. A bound one yields a unit
        // keyed by the step id and carrying the selection's index.
        return when (val outcome = WatcherBinding.create(step.id, step.label, name)) {
            is WatcherBinding.Failed -> {
                onError(unusedWatcherMessage(step.label, outcome.message))
                null
            }
            is WatcherBinding.Bound ->
                ResolvedWatcher(
                    SuiteUnit(
                        id = step.id,
                        label = step.label,
                        target = name,
                        key = step.id,
                    ),
                    idx,
                )
        }
    }

    private fun unusedWatcherMessage(name: String, reason: String): String =
        "⚠️ watcher $name isn't used: $reason"
}
