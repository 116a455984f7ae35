/*
 * Appends each ended strength check as one JSON line. The line goes to a file beside the current
 * project when there is one, else to the run service's log path for the target under the run id
 * "mutation".
 */
package app.mutation

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Keeps each ended strength check beside its project (`.mutation/<target>.jsonl`), else in the run output folders. */
class DeviceSessions(
    scope: CoroutineScope,
    private val artifactStore: DeviceRunService,
    private val projectProvider: () -> ScenarioSource?,
    private val dispatcher: CoroutineDispatcher,
) {
    suspend fun save(entry: HistoryEntry): File = withContext(dispatcher) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "a/b c" gives "a_b_c".
        val name = entry.targetId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val file = projectProvider()?.let { File(it.dir, ".mutation/$name.jsonl") } ?: artifactStore.fileFor(name, "mutation")
        file.parentFile?.mkdirs()
        file.appendText(Json.encodeToString(HistoryEntry.serializer(), entry) + "\n")
        file
    }
}
