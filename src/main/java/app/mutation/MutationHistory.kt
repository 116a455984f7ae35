package app.mutation

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File

/** History entries grouped by target id, backed by a bounded store holding up to [limit] entries. */
class MutationHistory(
    store: ConfigStore<Map<String, List<HistoryEntry>>>,
    limit: Int = 50,
) {
    /**
     * Entries are grouped by their own targetId, so the id passed to add never needs to be given
     * separately.
     */
    private val history = BoundedHistory(store, limit) { it.targetId }

    fun getChecks(targetId: String) = history.itemsFor(targetId)
    fun getAllChecks() = history.all()
    fun add(entry: HistoryEntry) = history.append(entry)
    fun getHistory(targetId: String): List<HistoryEntry> = history.itemsFor(targetId)

    /**
     * The most recently started entry that has at least one pass but no finish time, or null if
     * there is none.
     */
    fun findLatestPending(): HistoryEntry? =
        getAllChecks()
            .filter { it.finishedAt == null && it.passCount > 0 }
            .maxByOrNull { it.startedAt }

    companion object {
        /**
         * Both factories use the same file name, so their stores differ only by directory.
         */
        private fun openStore(file: File): ConfigStore<Map<String, List<HistoryEntry>>> =
            BoundedHistory.createStore("mutation_history.json", HistoryEntry.serializer(), file)

        /** Store kept in the directory of the given target. */
        fun forTarget(targetId: String) = MutationHistory(openStore(AppPaths.dirFor(targetId)))

        /** Store kept in the app's data directory. */
        fun forDataDir() = MutationHistory(openStore(AppPaths.dataDir))
    }
}
