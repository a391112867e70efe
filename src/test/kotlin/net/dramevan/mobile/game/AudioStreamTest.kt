/*
 * Serves a WAV, a playlist that points at it, and plain text labelled as MP3 from a loopback
 * HttpServer, recording each requested path in asked. AudioStream reports its lines through the
 * lambda into lines. playing reads Robolectric's log for the urphost tag. tearDown stops the
 * player before the server.
 */
package net.dramevan.mobile.game

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AudioStreamTest {
    /**
     * Synchronized, because the server's handler threads add to it while the test reads it.
     */
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, type: String, body: () -> ByteArray) = createContext(path) { ex ->
            asked.add(path)
            val b = body()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        serve("/a.wav", "audio/wav") { GameRun.silence() }
        // The playlist names the WAV by its full URL, so resolving it makes a second request.
        serve("/list.pls", "audio/x-scpls") { "[playlist]\nFile1=${url("/a.wav")}\n".toByteArray() }
        // 300 repeats give a body of several kilobytes that is not audio.
        serve("/odd.mp3", "audio/mpeg") { "not audio at all\n".repeat(300).toByteArray() }
        start()
    }
    private val lines = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val audio = AudioStream(activity, { text, _ -> lines.add(text) }, { floatArrayOf(0f, 0f, 0f) })

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun playing() = ShadowLog.getLogsForTag("urphost").any { it.msg.startsWith("audio stream playing") }

    @After
    fun tearDown() {
        audio.stop()
        server.stop(0)
    }

    @Test
    fun aPlaylistIsResolvedAndItsStreamPlaysUntilStopped() {
        audio.play(url("/list.pls"), 0f, 0f, 0f, 50f, false, true)
        GameRun.waitFor(5000) { playing() }
        assertTrue(playing())
        // distinct, so a path fetched more than once counts once.
        assertEquals(listOf("/list.pls", "/a.wav"), asked.distinct())
        // The line names the URL that was asked for, not the WAV it resolved to.
        assertEquals(listOf("♪ " + url("/list.pls")), lines)
        audio.stop()
        audio.play(url("/a.wav"), 0f, 0f, 0f, 50f, false, false)
        audio.setEnabled(false) // switched off mid-resolve: nothing starts
        // The condition is never true, so this waits the full 500 ms, time enough for the resolve
        // to start anything.
        GameRun.waitFor(500) { false }
        // The count is still one, because the second play never reached playing.
        assertEquals(1, ShadowLog.getLogsForTag("urphost").count { it.msg.startsWith("audio stream playing") })
    }

    @Test
    fun aContainerTheMainPlayerCantReadGoesToThePlainPlayer() {
        audio.play(url("/odd.mp3"), 0f, 0f, 0f, 50f, false, false)
        GameRun.waitFor(5000) { lines.isNotEmpty() }
        // Robolectric's MediaPlayer knows no source, so the plain player's refusal is the line.
        assertTrue(lines.toString(), lines.single().startsWith("♪ bad source"))
    }
}
