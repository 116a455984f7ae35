/*
 * Holds run states and chain settings as name-keyed maps exposed as read-only StateFlows. Each
 * record call passes every lane through TranslationMapper.translate, telling it whether that lane
 * is DONE, and then stores the result under a cap of 50 entries. Null input is ignored. Writes go
 * through MutableStateFlow.update, which retries on concurrent change instead of dropping a write.
 */
package app.mutation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TranslationStateStore {
    private val mutableStates = MutableStateFlow<Map<String, RunState>>(emptyMap())
    val states: StateFlow<Map<String, RunState>> = mutableStates.asStateFlow()
    private val mutableSettings = MutableStateFlow<Map<String, ChainState>>(emptyMap())
    val settings: StateFlow<Map<String, ChainState>> = mutableSettings.asStateFlow()

    fun recordState(state: RunState?) {
        state?.let {
            mutableStates.update { it.putWithLimit(state.key, resolveEntries(state)) }
        }
    }

    fun removeState(name: String) {
        mutableStates.update { it - name }
    }

    fun recordSettings(state: ChainState?) {
        state?.let { mutableSettings.update { it.putWithLimit(state.name, resolveSettingEntries(state)) } }
    }

    private fun resolveEntries(state: RunState): RunState {
        // The completed flag is set only for lanes whose status is DONE.
        val resolvedLanes = state.lanes.mapValues { (lane, result) ->
            result.copy(log = TranslationMapper.translate(result.log, result.status == LaneStatus.DONE))
        }
        return state.copy(lanes = resolvedLanes)
    }

    private fun resolveSettingEntries(state: ChainState): ChainState {
        // A lane missing from the chain's steps map counts as not done.
        val resolvedSettings = state.lanes.mapValues { (lane, settings) ->
            TranslationMapper.translate(settings, status = state.steps[lane] == LaneStatus.DONE)
        }
        return state.copy(lanes = resolvedSettings)
    }

    // Keeps only the 50 most recently written entries.
    private fun <T> Map<String, T>.putWithLimit(key: String, value: T): Map<String, T> =
        (this - key + (key to value)).entries.toList().takeLast(50).associate { it.key to it.value }
}
