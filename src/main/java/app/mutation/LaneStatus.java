package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LaneStatus {
    PENDING,
    STARTING,
    RUNNING,
    DONE,
    FAILED;

    /**
     * DONE is the one end state of success; FAILED covers failures and stops.
     */
    private static final EnumEntries<LaneStatus> entries = EnumEntriesKt.enumEntries(values());
}
