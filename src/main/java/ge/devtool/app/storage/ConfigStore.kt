package ge.devtool.app.storage

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** One JSON file holding a value of [T]; [value] is the last one loaded or saved. */
class ConfigStore<T>(
    fileName: String,
    private val serializer: KSerializer<T>,
    private val defaultValue: T,
    dataDir: File,
) {
    private val file = File(dataDir, fileName)

    @Volatile
    var value: T = defaultValue
        private set

    /** Reads the file; a missing or unreadable one gives the default value. */
    fun load(): T {
        value = if (file.isFile) {
            runCatching { json.decodeFromString(serializer, file.readText()) }
                .onFailure { AppLogger.e("ConfigStore", "couldn't read $file", it) }
                .getOrDefault(defaultValue)
        } else defaultValue
        return value
    }

    fun save(newValue: T) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, newValue))
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        value = newValue
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
