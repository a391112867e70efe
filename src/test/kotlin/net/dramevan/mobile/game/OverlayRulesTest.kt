package net.dramevan.mobile.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayRulesTest {

    @Test
    fun sentHistorySurvivesEncodingAndBrowsesBothWays() {
        val h = SentHistory.decode("")
        listOf("hi", "/me waves", "back\\slash", "two\nlines", "hi").forEach { h.add(it) }
        val back = SentHistory.decode(h.encode())
        // The repeated "hi" moved to the newest place; escapes come back as they were.
        assertEquals(listOf("hi", "two\nlines", "back\\slash", "/me waves"),
            List(4) { back.older() })
        assertEquals("/me waves", back.older()) // stays on the oldest
        assertEquals("back\\slash", back.newer())
        // Resetting puts the cursor back on the fresh line, below the newest entry.
        back.resetBrowsing()
        assertEquals("", back.newer()) // nothing newer than the fresh line
        back.add("/pay 5")
        // Only lines starting with "/" count as commands, newest first, so the plain lines are
        // skipped.
        assertEquals(listOf("/pay 5", "/me waves"), back.recentCommands(5))
        assertEquals(listOf("/pay 5"), back.recentCommands(1))
    }

    @Test
    fun commandSuggestRanksQuickThenHistoryThenTable() {
        val quick = listOf(QuickCommand(1, "Hey", "/accept taxi", QuickCommand.SEND, true, ""))
        val s = CommandSuggest(quick)
        val items = s.suggest("/acc", listOf("/accent 3", "/ban x"), 5)
        // Quick commands come first, then matching history, then the table, cut at the limit of 5.
        // "/ban x" is dropped because it does not start with "/acc".
        assertEquals(listOf("Hey", "/accent 3", "/accent", "/accept", "/acceptcall"), items.map { it.label })
        assertTrue(items[1].history)
        // A table entry fills the name plus a space, ready for arguments.
        assertEquals("/accent ", items[2].fill)
        assertEquals("/accent [accent ID]", items[2].hint)
        // Once the arguments begin, the usage shows as a chip that fills nothing.
        val usage = s.suggest("/accept J", emptyList(), 5).single()
        assertEquals("/accept [name]", usage.hint)
        assertNull(usage.fill)
        // Plain chat gets only the quick commands; an empty line gets nothing.
        assertEquals(emptyList<String>(), s.suggest("hello", listOf("/accent 3"), 5).map { it.label })
        // "he" matches the quick command by its label "Hey", since its text starts with "/".
        assertEquals(listOf("Hey"), s.suggest("he", emptyList(), 5).map { it.label })
        assertTrue(s.suggest("", listOf("/a"), 5).isEmpty())
    }

    @Test
    fun chatHistoryKeepsTheNewestLines() {
        val h = ChatHistory<String>(3)
        (1..5).forEach { h.add(ChatHistory.Line("l$it", "l$it", it.toLong())) }
        // With capacity 3, five adds drop l1 and l2.
        assertEquals(3, h.size())
        assertEquals(listOf("l3", "l4", "l5"), List(3) { h.get(it).shown })
        try {
            h.get(3)
            throw AssertionError("no line 3")
        } catch (expected: IndexOutOfBoundsException) {
        }
    }
}
