/*
 * Tests how server text is decoded. A one-shot UDP responder on loopback answers a single info
 * query with a hand-built reply. The tests then check that SampQuery.queryInfo decodes the raw
 * hostname bytes in the codepage held in ServerTextMemory. ServerText.decodeAll, repairWith and
 * repair are called directly to check detection from bytes and the repair of text read as Latin.
 * ServerTextMemory holds learnt and chosen codepages per server key across calls, so it is cleared
 * after every test.
 */
package net.dramevan.mobile.query

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SampQueryTest {

    /**
     * Clearing here keeps one test's stored codepages from steering decoding in the next.
     */
    @After
    fun forget() = ServerTextMemory.clear()

    /** Answers one info query on 127.0.0.1 with the given hostname bytes. */
    private fun responder(hostname: ByteArray): DatagramSocket {
        // Port 0 lets the system pick a free port, which the test reads back through localPort;
        // binding to loopback keeps the query on this machine.
        val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // The daemon thread serves exactly one datagram and ends, and it cannot keep the JVM alive
        // if no query ever arrives.
        thread(isDaemon = true) {
            // 64 bytes is enough room for the info request; a longer datagram would be cut to this
            // size by receive.
            val buf = ByteArray(64)
            val request = DatagramPacket(buf, buf.size)
            socket.receive(request)
            // The reply begins with the request's first 11 bytes echoed back, and the info body
            // follows them.
            val out = ByteArrayOutputStream().apply { write(buf, 0, 11) }
            // Size is 5 bytes for the flag byte and two shorts, 4 bytes for each of three length
            // prefixes, the hostname, and 4 bytes for "rp" and "ru"; an 11-byte hostname gives 5 +
            // 12 + 11 + 4 = 32.
            val body = ByteBuffer.allocate(5 + 3 * 4 + hostname.size + 4).order(ByteOrder.LITTLE_ENDIAN)
            // The flag 1 and the shorts 3 and 50 are what the test reads back as passworded,
            // players and maxPlayers.
            body.put(1).putShort(3).putShort(50)
            // Each string is a little-endian 4-byte length followed by its bytes; the hostname
            // goes out undecoded, so the reader must pick a codepage to turn it back into text.
            body.putInt(hostname.size).put(hostname).putInt(2).put("rp".toByteArray()).putInt(2).put("ru".toByteArray())
            out.write(body.array(), 0, body.position())
            // Sending to the request's own socket address delivers the reply to the querying
            // socket.
            socket.send(DatagramPacket(out.toByteArray(), out.size(), request.socketAddress))
        }
        return socket
    }

    @Test
    fun infoIsDecodedInTheChosenCodepage() = runBlocking {
        // Under windows-1251 each Cyrillic letter is one byte, so only a Cyrillic decode gives
        // back this exact string.
        val name = "Сервер Тест"
        responder(name.toByteArray(charset("windows-1251"))).use { socket ->
            val key = ServerTextMemory.key("127.0.0.1", socket.localPort)
            // The player's choice wins over what was learnt before.
            ServerTextMemory.setLearnt(key, TextCodepage.LATIN)
            ServerTextMemory.setChoice(key, TextCodepage.CYRILLIC)
            // queryInfo is a suspend function, which is why the test body runs inside runBlocking.
            val info = SampQuery.queryInfo("127.0.0.1", socket.localPort)
            assertEquals(name, info.hostname)
            // Comparing one list checks all five decoded fields in a single assertion.
            assertEquals(listOf("rp", "ru", 3, 50, true), listOf(info.gamemode, info.language, info.players, info.maxPlayers, info.passworded))
        }
    }

    @Test
    fun withoutAChoiceTheBytesPickTheCodepage() {
        // Both codepage arguments are AUTO, so only the bytes decide; the plain "rp" entry shows
        // that ASCII neighbours don't sway detection.
        fun detect(text: String, charset: String) =
            ServerText.decodeAll(listOf(text.toByteArray(charset(charset)), "rp".toByteArray()), TextCodepage.AUTO, TextCodepage.AUTO)
        assertEquals(TextCodepage.CYRILLIC, detect("Добро пожаловать", "windows-1251").detected)
        assertEquals(TextCodepage.ARABIC, detect("مرحبا بكم", "windows-1256").detected)
        assertEquals(TextCodepage.LATIN, detect("Café São Paulo", "windows-1252").detected)
        assertEquals(TextCodepage.UTF8, detect("Добро пожаловать", "UTF-8").detected)
        // ASCII bytes read the same in every codepage, so nothing is detected and the result is
        // null.
        assertEquals(null, detect("plain", "UTF-8").detected)
        assertEquals("Добро пожаловать", detect("Добро пожаловать", "windows-1251").texts[0])
        // The learnt hint wins over what the bytes suggest.
        val hinted = ServerText.decodeAll(listOf("Добро".toByteArray(charset("windows-1251"))), TextCodepage.AUTO, TextCodepage.LATIN)
        // The windows-1251 bytes read through windows-1252 give these accented Latin letters,
        // which shows the LATIN hint was used instead of detection.
        assertEquals("Äîáðî", hinted.texts[0])
    }

    @Test
    fun directoryTextReadAsLatinIsRepaired() {
        // Cyrillic bytes wrongly read as windows-1252 give the garbled text that repairWith has to
        // turn back into Cyrillic.
        val listed = listOf(String("Русский сервер".toByteArray(charset("windows-1251")), charset("windows-1252")), "RP", "ru")
        // The result pairs the repaired list with the codepage used; the ASCII entries come back
        // unchanged.
        assertEquals(listOf("Русский сервер", "RP", "ru") to TextCodepage.CYRILLIC, ServerText.repairWith(listed, TextCodepage.AUTO))
        // Text that holds characters Latin can't is left as it came.
        assertEquals(listOf("Сервер", "RP", "ru"), ServerText.repair(listOf("Сервер", "RP", "ru"), TextCodepage.CYRILLIC))
    }
}
