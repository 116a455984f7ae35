/*
 * Fields a query clause can name; CHAIN is the only one.
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum QueryField {
    CHAIN;

    private static final EnumEntries<QueryField> entries = EnumEntriesKt.enumEntries(values());
}
