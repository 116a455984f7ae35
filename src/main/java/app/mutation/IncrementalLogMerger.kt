package app.mutation

import kotlin.text.Regex

/**
 * Incremental keyed log-line merger: keeps a key→index map that survives across calls and
 * rebuilds it whenever the passed list is not the one returned last. When [lineKey] is non-null
 * the line replaces the first line that normalizes to that key; otherwise it is appended.
 */
internal class IncrementalLogMerger {
    private val indexByKey = HashMap<String, Int>()
    private var indexedCount = 0
    private var cachedLines: List<String>? = null

    fun mergeLines(
        logLines: List<String>,
        lineKey: String?,
        line: String,
    ): List<String> {
        // This is an identity check: an equal but different list still drops the index.
        if (logLines !== cachedLines) reset()

        if (lineKey == null) {
            // No line key → append only; an unexpected size invalidates the index.
            val next = ChunkedStringList.fromList(logLines).append(line)
            // If append did not add exactly one line, the indices no longer line up.
            if (next.size != logLines.size + 1) reset()
            cachedLines = next
            return next
        }

        indexLines(logLines)
        val existing = indexByKey[lineKey]
        if (existing != null) {
            val next = ChunkedStringList.fromList(logLines).replaceAt(existing, line)
            // The new line no longer normalizes to the key, so the index is stale.
            if (normalizeLine(line) != lineKey) reset()
            cachedLines = next
            return next
        }

        val next = ChunkedStringList.fromList(logLines).append(line)
        if (next.size != logLines.size + 1) reset()
        cachedLines = next
        return next
    }

    private fun indexLines(logLines: List<String>) {
        for (i in indexedCount until logLines.size) {
            // putIfAbsent keeps the earliest index, so duplicate keys resolve to the first
            // matching line. Only lines past indexedCount are scanned.
            indexByKey.putIfAbsent(normalizeLine(logLines[i]), i)
        }
        indexedCount = logLines.size
    }

    private fun reset() {
        indexByKey.clear()
        indexedCount = 0
        cachedLines = null
    }

    companion object {
        private val emojiPattern = Regex("[⏳✅❌🔲]")

        /**
         * For example, "⏳ build " becomes "build".
         */
        fun normalizeLine(line: String): String = line.replace(emojiPattern, "").trim()
    }
}
