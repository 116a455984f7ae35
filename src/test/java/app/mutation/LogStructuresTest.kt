/*
 * Unit tests for small log and state helpers, each given a fixed input and an exact expected
 * result. They cover the keyed log line merger, the chunked immutable string list, labels for time
 * segments, per-unit suite entries, the card and pill selection steps, platform labels and the
 * unit source hash.
 */
package app.mutation

import app.mutation.SelectionController.Selection.*
import ge.devtool.app.model.DevicePlatform
import kotlin.test.*

class LogStructuresTest {
    @Test fun `keyed lines replace their first match, others append`() {
        val merger = IncrementalLogMerger()
        // 150 filler lines push the keyed lines past index 150. The two identical "⏳ build" lines
        // show that only the first match is replaced.
        var lines: List<String> = List(150) { "line $it" } + "⏳ build" + "⏳ build"
        lines = merger.mergeLines(lines, null, "⏳ test")
        lines = merger.mergeLines(lines, "build", "✅ build")
        lines = merger.mergeLines(lines, "deploy", "⏳ deploy")
        // "⏳ test" was appended with no key, yet the "test" key finds it and replaces it in place,
        // so matching goes by the text after the status mark.
        lines = merger.mergeLines(lines, "test", "❌ test")
        lines = merger.mergeLines(lines, "deploy", "✅ deploy")
        assertEquals(listOf("✅ build", "⏳ build", "❌ test", "✅ deploy"), lines.drop(150))
        assertEquals(listOf("a", "✅ build"), merger.mergeLines(listOf("a", "⏳ build"), "build", "✅ build"))
    }

    @Test fun `chunked list appends, replaces and drops across chunk boundaries`() {
        val plain = List(250) { "$it" }
        // Builds the list from 99 items and appends the rest one at a time, then compares it
        // element by element with a plain list.
        var list = ChunkedStringList.fromList(plain.take(99))
        plain.drop(99).forEach { list = list.append(it) }
        assertEquals(plain, list)
        // replaceAt returns a new list; the next line shows the original still holds its old
        // values.
        val replaced = list.replaceAt(99, "x").replaceAt(100, "y").replaceAt(249, "z")
        assertEquals(listOf("99", "100", "249"), listOf(list[99], list[100], list[249]))
        assertEquals(listOf("x", "y", "z"), listOf(replaced[99], replaced[100], replaced[249]))
        assertEquals(plain.drop(200), list.drop(200))
        assertEquals(plain.drop(150), list.drop(150))
        assertTrue(list.drop(300).isEmpty())
        assertFailsWith<IndexOutOfBoundsException> { list[250] }
    }

    @Test fun `segments label their span and suite entries append and remove per unit`() {
        val log = SegmentLog()
        log.openSegment("login", 10)
        log.closeSegment(20)
        log.openSegment("pay", 20)
        // Before the first segment there is no label. A closed segment covers 10 up to 20, the new
        // one owns 20, and an open segment runs on to any later time.
        assertEquals(listOf(null, "login", "pay", "pay"), listOf(5L, 15L, 20L, 999L).map(log::labelAt))

        val key = "ANDROID" to "u1"
        // Entries are keyed by a (platform, unit) pair and then by slot 0, and appending to an
        // existing key keeps the earlier texts.
        var suite = appendEntry(SuiteState(), key, 0, Entry("a", 1))
        suite = appendEntry(appendEntry(suite, key, 0, Entry("b", 2)), "ANDROID" to "u2", 0, Entry("c", 3))
        assertEquals(listOf("a", "b"), suite.entries["ANDROID"]!!["u1"]!![0]!!.map { it.text })
        assertEquals(setOf("u2"), removeEntry(suite, key).entries["ANDROID"]!!.keys)
        // Removing a key that isn't present hands back the very same instance.
        assertSame(suite, removeEntry(suite, "IOS" to "u1"))
    }

    @Test fun `a pill needs a card, platform labels and unit source hash`() {
        val c = SelectionController()
        val seen = mutableListOf<SelectionController.Selection>()
        // Upgrade and downgrade do nothing from NONE; a pill is reached only from a card, and
        // downgrading it returns to the card.
        listOf(c::upgradeToPill, c::downgradeToCard, c::selectCard, c::upgradeToPill, c::downgradeToCard, c::clearSelection)
            .forEach { it(); seen += c.selection.value }
        assertEquals(listOf(NONE, NONE, CARD, PILL, CARD, NONE), seen)
        assertEquals(listOf("Android", "iOS"), listOf(DevicePlatform.ANDROID, DevicePlatform.IOS).map(::platformLabel))
        // The expected value is the fixed hex digest of the source text "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UnitSource.fromSource("u", "abc").sourceSha)
    }
}
