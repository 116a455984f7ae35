package app.mutation

import java.util.concurrent.CopyOnWriteArrayList

/** Labeled time segments; each label holds from its start until the segment is closed (or indefinitely). */
class SegmentLog {

    /**
     * An open segment ends at Long.MAX_VALUE, so it covers every later instant until closed.
     */
    private class Segment(val label: String, val startMs: Long, @Volatile var endMs: Long = Long.MAX_VALUE)

    private val segments = CopyOnWriteArrayList<Segment>()

    /** Opens a segment labeled [label] starting at [ms]. */
    fun openSegment(label: String, ms: Long) {
        segments += Segment(label, ms)
    }

    /** Closes the latest segment at [ms]. */
    fun closeSegment(ms: Long) {
        // Only the latest segment is closed; nothing happens when the log is empty.
        segments.lastOrNull()?.endMs = ms
    }

    /** Label of the latest segment containing [ms], or null if none does. */
    fun labelAt(ms: Long): String? =
        segments.lastOrNull { ms >= it.startMs && ms <= it.endMs }?.label
}
