package app.mutation

object HistoryMapper {
    /** The history entry of an ended snapshot, null while it has not ended. */
    fun toEntry(snapshot: RunSnapshot): HistoryEntry? {
        val finishedAt = snapshot.finishedAt ?: return null
        return HistoryEntry(
            targetId = snapshot.scenarioName,
            name = snapshot.title,
            kind = snapshot.kind.name,
            status = snapshot.status.name,
            startedAt = snapshot.startedAt,
            finishedAt = finishedAt.takeIf { snapshot.status != RunStatus.CANCELLED },
            passCount = snapshot.passCount,
            failCount = snapshot.failCount,
            error = snapshot.error,
        )
    }
}
