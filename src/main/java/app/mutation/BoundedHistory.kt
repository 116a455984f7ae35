/*
 * Keeps a per-key history of items, capped at limit entries per key, and persists it as one map of
 * key to list through a ConfigStore. keyOf picks each item's key. Every public call runs under one
 * lock, reads the map through loadMap, and writes back a whole new map with save.
 */
package app.mutation

import ge.devtool.app.storage.ConfigStore

import java.io.File

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class BoundedHistory<T : Any>(
    private val store: ConfigStore<Map<String, List<T>>>,
    private val limit: Int,
    private val keyOf: (T) -> String,
) {
    private val lock = Any()
    private var loaded = false

    fun itemsFor(key: String): List<T> = synchronized(lock) {
        loadMap()[key] ?: emptyList()
    }

    fun all(): List<T> = synchronized(lock) {
        loadMap().values.flatten()
    }

    /* Stores the entry, retaining the newest [limit] items for its key.
       Returns the trimmed (evicted) items. */
    fun append(item: T): List<T> = synchronized(lock) {
        val map = loadMap()
        val key = keyOf(item)
        // With limit 3, [a,b,c] plus d gives [b,c,d]. A negative limit makes takeLast throw.
        val next = ((map[key] ?: emptyList()) + item).takeLast(limit)
        // The return value is the combined list minus its kept suffix, so the example above
        // returns [a].
        store.save(map + (key to next))
        ((map[key] ?: emptyList()) + item).dropLast(next.size)
    }

    /* Removes all entries for the key and returns them. */
    fun removeFor(key: String): List<T> = synchronized(lock) {
        val map = loadMap()
        val existing = map[key] ?: emptyList()
        // Saves only when the key had entries, so removing an unknown key writes nothing.
        if (existing.isNotEmpty()) store.save(map - key)
        existing
    }

    private fun loadMap(): Map<String, List<T>> {
        // The first call reads through store.load(), and later calls use store.value.
        if (!loaded) {
            loaded = true
            return store.load()
        }
        return store.value
    }

    companion object {
        fun <T> createStore(
            fileName: String,
            valueSerializer: KSerializer<T>,
            dataDir: File,
        ): ConfigStore<Map<String, List<T>>> = ConfigStore(
            fileName = fileName,
            serializer = MapSerializer(String.serializer(), ListSerializer(valueSerializer)),
            defaultValue = emptyMap(),
            dataDir = dataDir,
        )
    }
}
