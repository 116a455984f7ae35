/*
 * Lists four run modes, with an entries list cached from values().
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunMode {
    RUNS,
    MUTATION,
    API,
    UI;

    private static final EnumEntries<RunMode> entries = EnumEntriesKt.enumEntries(values());
}
