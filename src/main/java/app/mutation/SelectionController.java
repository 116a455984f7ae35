/*
 * Holds the current selection level (none, card or pill) in a mutable state flow and hands out
 * only a read-only view of it. Selecting a card or clearing works from any state, while the pill
 * upgrade and downgrade change state only from the matching prior level.
 */
package app.mutation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class SelectionController {
    private final MutableStateFlow<Selection> state = StateFlowKt.MutableStateFlow(Selection.NONE);
    private final StateFlow<Selection> selection = FlowKt.asStateFlow(this.state);

    public final StateFlow<Selection> getSelection() {
        return this.selection;
    }

    public final void selectCard() {
        this.state.setValue(Selection.CARD);
    }

    public final void upgradeToPill() {
        // The atomic compare-and-set makes this a no-op from NONE or PILL, so PILL is reached only
        // from CARD.
        this.state.compareAndSet(Selection.CARD, Selection.PILL);
    }

    /**
     * From NONE or CARD nothing changes.
     */
    public final void downgradeToCard() {
        this.state.compareAndSet(Selection.PILL, Selection.CARD);
    }

    public final void clearSelection() {
        this.state.setValue(Selection.NONE);
    }

    public enum Selection {
        NONE,
        CARD,
        PILL;

        private static final EnumEntries<Selection> entries = EnumEntriesKt.enumEntries(values());
    }
}
