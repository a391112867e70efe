package net.dramevan.mobile.game

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioStreamTest {
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, type: String, body: () -> ByteArray) = createContext(path) { ex ->
            asked.add(path)
            val b = body()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        serve("/a.wav", "audio/wav") { silence() }
        serve("/list.pls", "audio/x-scpls") { "[playlist]\nFile1=${url("/a.wav")}\n".toByteArray() }
        serve("/odd.mp3", "audio/mpeg") { "not audio at all\n".repeat(300).toByteArray() }
        start()
    }
    private val lines = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val audio = AudioStream(activity, { text, _ -> lines.add(text) }, { floatArrayOf(0f, 0f, 0f) })

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun silence(): ByteArray = ByteArrayOutputStream().apply {
        fun le(v: Int, n: Int) = repeat(n) { write((v shr (8 * it)) and 0xff) }
        write("RIFF".toByteArray()); le(36 + 16000, 4); write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
        write("data".toByteArray()); le(16000, 4); write(ByteArray(16000))
    }.toByteArray()

    private fun runFor(ms: Long, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    private fun playing() = ShadowLog.getLogsForTag("urphost").any { it.msg.startsWith("audio stream playing") }

    @After
    fun tearDown() {
        audio.stop()
        server.stop(0)
    }

    @Test
    fun aPlaylistIsResolvedAndItsStreamPlaysUntilStopped() {
        audio.play(url("/list.pls"), 0f, 0f, 0f, 50f, false, true)
        runFor(5000) { playing() }
        assertTrue(playing())
        assertEquals(listOf("/list.pls", "/a.wav"), asked.distinct())
        assertEquals(listOf("♪ " + url("/list.pls")), lines)
        audio.stop()
        audio.play(url("/a.wav"), 0f, 0f, 0f, 50f, false, false)
        audio.setEnabled(false) // switched off mid-resolve: nothing starts
        runFor(500) { false }
        assertEquals(1, ShadowLog.getLogsForTag("urphost").count { it.msg.startsWith("audio stream playing") })
    }

    @Test
    fun aContainerTheMainPlayerCantReadGoesToThePlainPlayer() {
        audio.play(url("/odd.mp3"), 0f, 0f, 0f, 50f, false, false)
        runFor(5000) { lines.isNotEmpty() }
        // Robolectric's MediaPlayer knows no source, so the plain player's refusal is the line.
        assertTrue(lines.toString(), lines.single().startsWith("♪ bad source"))
    }
}
