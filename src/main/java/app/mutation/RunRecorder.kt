/*
 * Publishes a history view for each ended check, then saves the check in the background. record
 * sets the view at once on the caller's thread and only afterwards launches the save on the given
 * dispatcher. The view therefore does not wait on the save, and a failed save leaves it in place.
 */
package app.mutation

import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Takes each ended strength check: keeps it through [DeviceSessions] and publishes its target's history [view]. */
class RunRecorder(
    private val scope: CoroutineScope,
    artifactStore: DeviceRunService,
    private val history: MutationHistory?,
    private val scenarios: (String) -> List<DeviceScenario>,
    private val tags: (String) -> List<String>,
    private val deviceSessions: DeviceSessions,
    unitsProvider: (StrengthResult) -> Map<String, UnitSource>,
    private val dispatcher: CoroutineDispatcher,
) {
    private val mutableView = MutableStateFlow<MutationHistoryView?>(null)
    val view: StateFlow<MutationHistoryView?> = mutableView.asStateFlow()

    fun record(entry: HistoryEntry) {
        // Checks come from the history when one is given; with no history the view lists only this
        // entry. Tags are joined with " · " into the notice, which stays null when there are none.
        mutableView.value = MutationHistoryView(
            targetId = entry.targetId,
            name = entry.name,
            checks = history?.getChecks(entry.targetId) ?: listOf(entry),
            runs = scenarios(entry.targetId),
            tab = RunMode.MUTATION,
            notice = tags(entry.targetId).takeIf { it.isNotEmpty() }?.joinToString(" · "),
        )
        scope.launch(dispatcher) {
            try {
                deviceSessions.save(entry)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can still end the job; any other failure
                // is only logged.
                throw e
            } catch (e: Exception) {
                AppLogger.e("RunRecorder", "couldn't keep the check of ${entry.targetId}", e)
            }
        }
    }
}
