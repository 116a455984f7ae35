/*
 * The kind of target a completed run had; suites are the only kind.
 */
package ge.devtool.app.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunTargetKind {
    SUITE;

    private static final EnumEntries<RunTargetKind> entries = EnumEntriesKt.enumEntries(values());
}
