/*
 * Whether one case of a run passed or failed, as CaseOutcome records it.
 */
package ge.devtool.app.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CaseStatus {
    PASSED,
    FAILED;

    private static final EnumEntries<CaseStatus> entries = EnumEntriesKt.enumEntries(values());
}
