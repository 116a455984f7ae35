/*
 * Two kinds of target, API and UI; entries lists them in declaration order.
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TargetKind {
    API,
    UI;

    private static final EnumEntries<TargetKind> entries = EnumEntriesKt.enumEntries(values());
}
