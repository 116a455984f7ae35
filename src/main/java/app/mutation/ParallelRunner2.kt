/*
 * Runs test specs concurrently, keeping each as a pending entry keyed by test name in a concurrent
 * map. runConcurrently registers the entries, starts every device call with async, awaits all
 * results in input order, then removes the entries whether the batch returns or throws. run gives
 * a launcher a lookup that returns the app id and label for a pending name, or null.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Owns concurrent parallel runs and the lookup of the runs still pending, by name. */
class ParallelRunner2(
    private val scope: CoroutineScope,
    private val deviceService: DeviceRunService,
    private val config: RunStateStore,
    private val appId: String,
) {
    private val pending = ConcurrentHashMap<String, Entry>()

    fun run() {
        RunLauncher(scope, deviceService, config).launch { name ->
            pending[name]?.let { it.appId to it.label }
        }
    }

    fun clearPending() = pending.clear()

    /** Enqueue prepared test runs up-front, then execute them. */
    suspend fun runTests(tests: List<TestSpec>): List<Int> {
        // A test without a label falls back to its platform's label.
        val entries = tests.map { Entry(it.name, appId, it.platform, it.label ?: platformLabel(it.platform)) }
        return runConcurrently(entries) { toTasks(tests) }
    }

    // Entries stay registered in [pending] only while their tasks are running.
    private suspend fun runConcurrently(entries: List<Entry>, tasks: () -> List<suspend () -> Int>): List<Int> = coroutineScope {
        entries.forEach { pending[it.name] = it }
        try {
            tasks().map { async { it() } }.awaitAll()
        } finally {
            // Two-argument remove drops a name only while it still maps to this exact entry, so an
            // overlapping batch that reused the name keeps its own entry.
            entries.forEach { pending.remove(it.name, it) }
        }
    }

    private fun toTasks(tests: List<TestSpec>): List<suspend () -> Int> = tests.map { test ->
        suspend {
            deviceService.runOn(
                test.name, test.testFiles, test.shards, test.physical, test.platform,
                test.tags, test.rerun, test.retries, test.shuffle, test.suite,
            )
        }
    }

    private class Entry(
        val name: String,
        val appId: String,
        val platform: DevicePlatform,
        val label: String,
    )
}
