/*
 * Lists seven run statuses; the entries list keeps their declaration order.
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunStatus {
    RUNNING,
    PASSED,
    FAILED,
    STOPPED,
    DONE,
    CANCELLING,
    CANCELLED;

    private static final EnumEntries<RunStatus> entries = EnumEntriesKt.enumEntries(values());
}
