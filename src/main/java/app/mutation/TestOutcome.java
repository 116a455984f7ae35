/*
 * Lists seven test outcomes; the cached entries list keeps their declaration order.
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TestOutcome {
    NO_RUNS,
    PASSING,
    FAILING,
    BROKEN,
    NEW_FAILURE,
    FLAKY,
    FIXED;

    private static final EnumEntries<TestOutcome> entries = EnumEntriesKt.enumEntries(values());
}
