/*
 * Kinds of run a snapshot records: unit, scenario or chain.
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunKind {
    UNIT,
    SCENARIO,
    CHAIN;

    private static final EnumEntries<RunKind> entries = EnumEntriesKt.enumEntries(values());
}
