/*
 * Runs jobs that reach outside hosts against StandIns, started from stubs/data for each test and
 * stopped after it. One test fetches the link URL to move a Discord state from Pending to Joined.
 * The other checks that a map pack refresh mirrors the manifest, and that a truncated manifest
 * leaves the folder untouched.
 */
package net.dramevan.mobile

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.data.DiscordGate
import net.dramevan.mobile.game.MapPacks
import net.dramevan.mobile.standin.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs that talk to outside hosts, run against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class OutsideHostsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own StandIns.
     */
    private val standIns = StandIns.start(File("stubs/data"))

    @After
    fun stop() = standIns.stop()

    @Test
    fun discordGateLinksTheCodeTypedInDiscord() = runBlocking {
        val state = DiscordGate.newState()
        assertFalse(DiscordGate.oauth())
        val code = DiscordGate.code(state)
        // result stays Pending until the link URL carrying this code is fetched.
        assertEquals(DiscordGate.Result.Pending, DiscordGate.result(state))
        // The player types "/mobile CODE" in Discord.
        URL("${standIns.base}/portal.example/api/mobile/discord/link?code=$code").readText()
        assertEquals(DiscordGate.Result.Joined("400000000000000001", "standin_player"), DiscordGate.result(state))
    }

    @Test
    fun mapPacksFollowTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "mappacks").apply { mkdirs() }
        File(dir, "gone.urpmp").writeText("no longer listed")
        // gone.urpmp is not in the manifest, so refresh deletes it and fetches docks.urpmp, whose
        // bytes must equal the file kept under stubs/data/files at that host and path.
        MapPacks.refresh(app, "https://launcher-server.example")
        assertEquals(listOf("docks.urpmp"), dir.list()!!.sorted())
        assertEquals(File("stubs/data/files/launcher-server.example/dl/mobile/mappacks/docks.urpmp").readText(),
            File(dir, "docks.urpmp").readText())

        // A manifest cut short keeps the packs in place.
        val cut = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 makes HttpServer send a chunked body that ends inside the array, so the
        // JSON never closes.
        cut.createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("{\"packs\": [".toByteArray()) } }
        cut.start()
        // Points the refresh at this local server instead of the StandIns base.
        System.setProperty(StandIns.HOSTS_PROPERTY, "http://127.0.0.1:${cut.address.port}")
        MapPacks.refresh(app, "https://launcher-server.example")
        cut.stop(0)
        assertEquals(listOf("docks.urpmp"), dir.list()!!.sorted())
    }
}
