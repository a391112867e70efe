/*
 * Starts the game activity before each test and checks the overlays that answer server messages:
 * chat colours and timestamps, typed input with suggestions and history, the chat page, dialogs,
 * menus, the scoreboard, the kill feed, object editing and audio streams. Server traffic is fed
 * through Engine.feed, whose first argument names the message kind. The local feed() adds a 300 ms
 * idle so the activity polls and redraws before the assertions, and replies are read back through
 * Engine.sent(name).
 */
package net.dramevan.mobile.game

import android.graphics.RectF
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.dramevan.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import urpclient.Engine
import net.dramevan.mobile.game.GameRun.click
import net.dramevan.mobile.game.GameRun.idle
import net.dramevan.mobile.game.GameRun.tap
import net.dramevan.mobile.game.GameRun.texts
import net.dramevan.mobile.game.GameRun.waitFor

/** Issue 13's jobs, each in the game activity on the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class OverlayJobsTest {
    private lateinit var root: View

    @Before
    fun play() {
        root = GameRun.start().get().window.decorView
    }

    private fun feed(vararg f: String) { Engine.feed(*f); idle(300) }
    private fun s(id: Int) = GameRun.app.getString(id)
    private fun shown() = texts(root)
    /**
     * The last visible EditText in tree order, which is the field in front, such as a dialog's
     * input.
     */
    private fun input() = GameRun.all(root, EditText::class.java).last()

    @Test
    fun chatLinesShowWithTheirColoursAndTimestamps() {
        // The line's own colour is given as RRGGBBAA, and the {00FF00} code recolours the text
        // that follows it.
        feed("chat", "FF8800FF", "Hi {00FF00}there")
        // This client command turns on timestamps, so the line is shown with an [hh:mm] prefix.
        feed("clientcmd", "timestamp")
        val chat = GameRun.all(root, ChatLog.ChatText::class.java).single().text as Spanned
        val line = Regex("""\[\d\d:\d\d] Hi there""").find(chat)!!
        fun colour(at: Int) = chat.getSpans(at, at + 1, ForegroundColorSpan::class.java).last().foregroundColor
        // "[hh:mm] " is 8 characters long, so range.first + 8 is the "H" of "Hi", which takes the
        // line colour FF8800 as ARGB 0xFFFF8800.
        assertEquals(AccessColors.chat(0xFFFF8800.toInt()), colour(line.range.first + 8))
        // The last character of "there" comes after {00FF00}, so it takes the green.
        assertEquals(AccessColors.chat(0xFF00FF00.toInt()), colour(line.range.last))
    }

    @Test
    fun typedLinesAndCommandsAreSentWithSuggestionsAndHistory() {
        tap(GameRun.view(root, s(R.string.gctl_key_chat)))
        input().setText("/accepttax")
        // "/accepttaxi" is offered for the partly typed "/accepttax"; picking it fills the field
        // and adds a trailing space for the argument.
        click(root, "/accepttaxi")
        assertEquals("/accepttaxi ", input().text.toString())
        input().append("2")
        click(root, s(R.string.card_send))
        tap(GameRun.view(root, s(R.string.gctl_key_chat)))
        input().setText("hello all")
        // The keyboard's Send action sends as the Send button does.
        input().onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle(300)
        assertEquals(listOf("/accepttaxi 2", "hello all"), Engine.sent("nativeSendText"))
        tap(GameRun.view(root, s(R.string.gctl_key_chat)))
        click(root, s(R.string.game_older_sent))
        // Two steps back pass the newest line, "hello all", and reach the first one that was sent.
        click(root, s(R.string.game_older_sent))
        assertEquals("/accepttaxi 2", input().text.toString())
        input().setText("/acc")
        // The sent line comes back as a suggestion for "/acc"; the failure message lists every
        // text shown.
        assertTrue(shown().toString(), shown().any { it.startsWith("/accepttaxi 2") })
    }

    @Test
    fun theChatHistoryPageOpensAndSends() {
        feed("chat", "FFFFFFFF", "An older line")
        // Tapping the chat log opens the chat history page.
        tap(GameRun.all(root, ChatLog.ChatText::class.java).single())
        assertTrue(shown().contains(s(R.string.game_menu_chat)))
        assertTrue(shown().any { "An older line" in it })
        input().setText("from the page")
        click(root, s(R.string.card_send))
        assertEquals(listOf("from the page"), Engine.sent("nativeSendText"))
    }

    @Test
    fun serverDialogsOfEachStyleAreAnswered() {
        // Each dialog is given as id, style, title, body, first button and second button.
        feed("dialog", "1", "0", "News", "Welcome {FF0000}back", "Fine", "")
        assertTrue(shown().contains("Welcome back"))
        click(root, "Fine")
        feed("dialog", "2", "1", "Name", "Your name?", "Go", "Cancel")
        input().setText("Bob")
        click(root, "Go")
        feed("dialog", "3", "2", "Pick", "First\nSecond\nThird", "Take", "Close")
        click(root, "Second")
        feed("dialog", "4", "3", "Login", "Password:", "Log in", "Quit")
        input().setText("secret")
        click(root, "Log in")
        feed("dialog", "5", "4", "Shop", "Bread\t5\nMilk\t7", "Buy", "Close")
        click(root, "Milk")
        feed("dialog", "6", "5", "Cars", "Model\tPrice\nInfernus\t90\nBanshee\t60", "Buy", "Close")
        click(root, "Banshee")
        feed("dialog", "7", "0", "Bye", "Leave?", "Yes", "No")
        click(root, "No")
        // Each reply is the id, whether the first button was used, the picked row or -1, and the
        // typed text: "Second" is row 1; "Banshee" is row 1 because the header row is not counted;
        // "No" gives false.
        assertEquals(listOf("1\ttrue\t-1\t", "2\ttrue\t-1\tBob", "3\ttrue\t1\t", "4\ttrue\t-1\tsecret",
            "5\ttrue\t1\t", "6\ttrue\t1\t", "7\tfalse\t-1\t"), Engine.sent("nativeDialogResponse"))
    }

    @Test
    fun aServerMenuIsPicked() {
        feed("menu", "3", "1", "Shop", "100", "100", "160", "0", "1", "", "", "01", "Closed", "Burger", "Pizza")
        assertTrue(shown().contains("Shop"))
        click(root, "Burger")
        // Picking "Burger" sends row "1".
        assertEquals(listOf("1"), Engine.sent("nativeSampMenuSelect"))
    }

    @Test
    fun theScoreboardListsPlayers() {
        tap(GameRun.view(root, "TAB"))
        // One tap on TAB sends the action key and asks for the scores, once each.
        assertEquals(listOf(1, 1), listOf(Engine.sent("nativeActionKey").size, Engine.sent("nativeRequestScores").size))
        feed("scores", "Test Server", "2", "0\u001e12\u001e30\u001eFF0000FF\u001eAlice", "7\u001e3\u001e80\u001e00FF00FF\u001eBob")
        assertTrue(shown().containsAll(listOf("Test Server", "Alice", "Bob", "12")))
    }

    @Test
    fun theKillFeedShowsADeath() {
        feed("death", "Alice", "FF0000FF", "Bob", "00FF00FF", "31")
        assertTrue(shown().containsAll(listOf("Alice", "Bob")))
        val column = GameRun.view(root, "Alice").parent.parent as View
        val frame = column.parent as View
        fun box() = RectF(column.x, column.y, column.x + column.width, column.y + column.height)
        val was = box()
        // The engine reports a text-draw area over the kill feed's own box, given as fractions of
        // the frame's size.
        Engine.textDrawAreas = floatArrayOf(was.left / frame.width, was.top / frame.height, was.right / frame.width, was.bottom / frame.height)
        idle(600)
        // After the relayout the feed has moved clear of that area.
        assertFalse(RectF.intersects(box(), was))
    }

    @Test
    fun anObjectEditStartsAndFinishes() {
        feed("editobject", "1", "12", "1337", "1", "2", "3", "0", "0", "90")
        assertTrue(shown().contains("1.00"))
        // One "+" tap raises the third value from 3 to 3.05, and the whole six-value state is
        // sent.
        tap(GameRun.view(root, "+"))
        assertEquals(listOf("[1.0, 2.0, 3.05, 0.0, 0.0, 90.0]"), Engine.sent("nativeEditSet"))
        click(root, s(R.string.card_send))
        assertEquals(listOf("true"), Engine.sent("nativeEditFinish"))
    }

    @Test
    fun anAudioStreamPlaysFromALocalUrlAndStops() {
        val wav = GameRun.silence()
        // Port 0 lets the system pick a free port, and the server hands out the one-second silent
        // WAV.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/a.wav") { it.sendResponseHeaders(200, wav.size.toLong()); it.responseBody.use { b -> b.write(wav) } }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/a.wav"
        fun logged(tag: String, start: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(start) }
        feed("audio", url, "0", "0", "0", "50", "0", "1")
        // Playback starts asynchronously, so the test waits for the host's log line rather than
        // idling for a fixed time.
        waitFor { logged("urphost", "audio stream playing") }
        assertTrue(logged("urphost", "audio stream playing"))
        assertTrue(shown().contains("♪ $url"))
        feed("audiostop")
        // Releasing the player after audiostop is seen through ExoPlayer's own "Release" log line.
        waitFor { logged("ExoPlayerImpl", "Release") }
        assertTrue(logged("ExoPlayerImpl", "Release"))
        server.stop(0)
    }
}
