package app.mutation

import ge.devtool.app.storage.AppPaths
import java.io.File

/** A run request: its id, its label and the folder its output goes to; [serial] selects a device for it. */
data class RunRequestFactory(
    val id: String,
    val label: String,
    val outputDir: String?,
    val serial: String? = null,
    val restart: Boolean = false,
) {
    companion object {
        fun newRunId(name: String, at: Long): String = "${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}_$at"

        fun create(name: String, at: Long, restart: Boolean): RunRequestFactory {
            val id = newRunId(name, at)
            return RunRequestFactory(id, name, File(AppPaths.dataDir, "runs/$id").path, restart = restart)
        }
    }
}
