package app.mutation

import kotlinx.serialization.Serializable

/**
 * A scenario: the units it runs in [order], per-unit step overrides in [steps], the device config
 * profile it runs with ([tag]) and the watchers it selects.
 */
@Serializable
data class RequestContext(
    val id: String,
    val name: String,
    val order: List<String> = emptyList(),
    val steps: Map<String, ChainStep> = emptyMap(),
    val label: String = name,
    val tag: String? = null,
    val outputMode: String? = null,
    val watchers: List<WatcherSelection> = emptyList(),
    val language: String? = null,
    val region: String? = null,
    val scopeKey: String? = id,
    val scopeName: String? = name,
    val diagramId: String? = null,
    val sourceAllNodes: Boolean = false,
) {
    /** The scenario's steps in order: its own override of a unit, else the store's step with that id. */
    fun stepsFor(all: List<ChainStep>): List<ChainStep> = order.mapNotNull { id -> steps[id] ?: all.find { it.id == id } }

    /** The source reference of the plan node at [index]: every node's when [sourceAllNodes], else the first one's only. */
    fun sourceFor(index: Int, stepId: String): String? = if (sourceAllNodes || index == 0) "$id/$stepId" else null

    /** A watcher the scenario selects: the store step at [path], active from step [index]. */
    @Serializable
    data class WatcherSelection(val path: String, val index: Int = 0)
}
