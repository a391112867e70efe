/*
 * Runs a JDK HttpServer on a loopback port and points Hosts.PROPERTY at its base URL. News and
 * ServerDirectory then fetch from the handlers each test registers with serve. The property is set
 * after start and cleared before stop.
 */
package net.dramevan.mobile.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.Hosts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The news feed and the server list, fetched from a local server through [Hosts]. */
@RunWith(RobolectricTestRunner::class)
class FeedsTest {
    /**
     * Port 0 picks a free port, and a backlog of 0 leaves the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Each call registers one fixed 200 reply, with its length sent up front.
     */
    private fun serve(path: String, body: String) = server.createContext(path) { ex ->
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Before
    fun start() {
        server.start()
        System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() {
        System.clearProperty(Hosts.PROPERTY)
        server.stop(0)
    }

    @Test
    fun newsComesWithoutApkLinks() = runBlocking {
        serve("/app.example/dl/mobile/news.json", """[{"title":"Update","body":"Get it https://cdn.example/a.apk now","link":"https://cdn.example/a.apk"},{"title":"Event","link":"https://site.example/event"}]""")
        val news = News.fetch()
        // The APK link is cut from the body, so "Get it … now" becomes "Get it now", and the link
        // field comes back empty. The item without a body reads as "".
        assertEquals(listOf("Get it now" to "", "" to "https://site.example/event"), news.map { it.body to it.link })
    }

    @Test
    fun serverListIsRepairedSortedAndUnique() = runBlocking {
        // The list serves Cyrillic names read as Latin, as the public list does.
        val name = String("Русский сервер".toByteArray(charset("windows-1251")), charset("windows-1252"))
        // a.example:7777 appears twice, with 1 and 4 players, and one entry has no usable address.
        // The result keeps a single Small entry with 4 players and drops the bad one. It orders 9
        // players before 4.
        serve("/api.open.mp/servers", """[{"ip":"a.example:7777","hn":"Small","pc":1,"pm":50,"banner":"http://a.example/b.png"},
            {"ip":"b.example:7777","hn":"$name","gm":"rp","la":"ru","pc":9,"pm":50,"bn":"https://b.example/b.png"},
            {"ip":"a.example:7777","hn":"Small","pc":4,"pm":50},{"ip":"bad address"}]""")
        val list = ServerDirectory.fetch()
        // The name comes back in Cyrillic, so the fetch undoes the windows-1252 reading.
        assertEquals(listOf("Русский сервер" to 9, "Small" to 4), list.map { it.address.name to it.players })
        assertEquals(listOf("https://b.example/b.png", null), list.map { it.banner })
    }
}
