/*
 * Kinds of run report; NORMAL is the only one defined.
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReportType {
    NORMAL;

    private static final EnumEntries<ReportType> entries = EnumEntriesKt.enumEntries(values());
}
