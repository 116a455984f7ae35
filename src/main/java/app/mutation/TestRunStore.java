/*
 * Declares run data exposed as state flows (two string-keyed maps, a report and one run state)
 * plus selectRun, which takes a suite id.
 */
package app.mutation;

import java.util.Map;

import kotlinx.coroutines.flow.StateFlow;

public interface TestRunStore {
    TranslationStateStore getController();

    StateFlow<Map<String, RunState>> getRunStates();

    StateFlow<Map<String, TranslationEntry>> getSuites();

    StateFlow<ChainState> getReport();

    StateFlow<RunState> getRunState();

    void selectRun(String suiteId);
}
