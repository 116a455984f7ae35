package app.mutation

import java.util.concurrent.ConcurrentHashMap

/** The test data each unit was resolved with, by unit id. */
class TranslationState {
    private val used = ConcurrentHashMap<String, Map<String, String>>()

    fun record(unitId: String, values: Map<String, String>) {
        used[unitId] = values
    }

    fun snapshot(): Map<String, Map<String, String>> = used.toMap()

    fun restore(values: Map<String, Map<String, String>>) {
        used.clear()
        used.putAll(values)
    }
}
