package ge.devtool.app.a11y.scan

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Saves scan reports as JSON under `<data dir>/accessibility/<run id>/<step>.json`. */
object AccessibilityReportStore {
    private val json = Json { prettyPrint = true }

    fun save(runId: String, stepName: String, label: String, result: AccessibilityScanResult) {
        val dir = File(AppPaths.dataDir, "accessibility/" + safeName(runId)).apply { mkdirs() }
        val base = safeName(stepName)
        // A step scanned again in the same run gets "-2", "-3"...; createNewFile claims a name atomically.
        var file = File(dir, "$base.json")
        var n = 2
        while (!file.createNewFile()) file = File(dir, "$base-${n++}.json")
        val report = buildJsonObject {
            put("runId", runId)
            put("step", stepName)
            put("label", label)
            put("result", json.encodeToJsonElement(AccessibilityScanResult.serializer(), result))
        }
        file.writeText(json.encodeToString(JsonObject.serializer(), report))
    }

    /** Letters, digits, '-' and '_' only (no dots, so no ".."), at most 100 characters. */
    private fun safeName(name: String) = name.replace(Regex("[^A-Za-z0-9_-]"), "_").take(100).ifEmpty { "_" }
}
