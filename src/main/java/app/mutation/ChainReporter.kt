package app.mutation

import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.serialization.json.Json

/** Writes run reports as JSON files into the settings' report folder, else the data dir's `reports`. */
class ChainReporter(
    devices: DeviceRegistry,
    options: ExecutionOptions,
    private val settings: RunSettings,
) {
    /** Writes [report] and returns its file. */
    fun write(report: RunReport): File {
        val dir = settings.reportDir?.let(::File) ?: File(AppPaths.dataDir, "reports")
        dir.mkdirs()
        val file = File(dir, "${report.scenarioId.replace(Regex("[^A-Za-z0-9._-]"), "_")}_${report.startedAtEpochMillis}.json")
        file.writeText(json.encodeToString(RunReport.serializer(), report))
        return file
    }

    private companion object {
        val json = Json { prettyPrint = true }
    }
}
