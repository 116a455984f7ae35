/*
 * A whole run's outcome as RunCompleted reports it: passed, failed or aborted.
 */
package ge.devtool.app.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunResult {
    PASSED,
    FAILED,
    ABORTED;

    private static final EnumEntries<RunResult> entries = EnumEntriesKt.enumEntries(values());
}
