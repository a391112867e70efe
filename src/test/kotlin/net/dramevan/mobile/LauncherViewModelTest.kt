/*
 * Each test binds a UDP socket on a free loopback port and points ServerConfig.PROPERTY at it
 * before the view model exists. @After closes the socket and clears the property. The responder
 * thread answers queries on that socket. until pumps the main looper so that results posted there
 * reach the view model's state. The second test closes the socket first, so its query gets no
 * answer.
 */
package net.dramevan.mobile

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The status card's job: refreshServer asks the own server (its setting pointed at a small UDP
 * responder on this machine) through the real query code, and publishes status and players.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherViewModelTest {
    /**
     * Port 0 lets the system choose a free port. The same socket serves every query of a test, and
     * its port goes into the property.
     */
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val responder = Thread { answer() }

    @Before
    fun pointTheOwnServerHere() {
        // This is set in @Before, so the view model built inside the test reads this address.
        System.setProperty(ServerConfig.PROPERTY, "127.0.0.1:${socket.localPort}")
    }

    @After
    fun stop() {
        socket.close()
        System.clearProperty(ServerConfig.PROPERTY)
    }

    @Test
    fun refreshServerShowsTheOwnServersStatusAndPlayers() {
        responder.start()
        val vm = LauncherViewModel(RuntimeEnvironment.getApplication())
        vm.refreshServer()
        // The view model publishes on the main looper, so its values appear only while until idles
        // that looper.
        until { vm.server.value.info != null && vm.players.value != null }

        val info = vm.server.value.info!!
        assertEquals("Test Host", info.hostname)
        assertEquals(2, info.players)
        assertFalse(vm.server.value.refreshing)
        assertNotNull(vm.server.value.lastUpdatedMillis)
        assertEquals(listOf("Ana", "Bo"), vm.players.value!!.map { it.name })
        // The live map is keyed by host:port, and after a single refresh it holds one ping for
        // this server.
        assertEquals(1, vm.live.value["127.0.0.1:${socket.localPort}"]!!.pings.size)
    }

    @Test
    fun aServerThatDoesNotAnswerLeavesAnErrorAndNoPlayers() {
        // The socket is closed before any query, so nothing answers and the refresh ends with an
        // error.
        socket.close()
        val vm = LauncherViewModel(RuntimeEnvironment.getApplication())
        vm.refreshServer()
        until { vm.server.value.error != null }

        assertNull(vm.server.value.info)
        assertNull(vm.players.value)
        assertFalse(vm.server.value.online)
    }

    /** Runs the main looper until [done], as the app's main thread would. */
    private fun until(done: () -> Boolean) {
        // The 15-second limit makes a missing answer fail the test instead of hanging it.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Answers info ('i'), players ('c'), rules ('r') and extra ('o') queries as a server would. */
    private fun answer() {
        // Each reply starts with the request's first 11 bytes, copied back, and byte 10 picks the
        // query type.
        val buf = ByteArray(64)
        while (!socket.isClosed) {
            val request = DatagramPacket(buf, buf.size)
            // A failed receive, as when @After closes the socket, ends the thread.
            runCatching { socket.receive(request) }.onFailure { return }
            val out = ByteArrayOutputStream().apply { write(buf, 0, 11) }
            when (buf[10].toInt().toChar()) {
                'i' -> {
                    // The info reply holds a one-byte 0, a two-byte player count of 2 and a
                    // maximum of 50. Then come hostname, mode and language, each with a four-byte
                    // length.
                    out.write(le(0, 1) + le(2, 2) + le(50, 2))
                    listOf("Test Host", "Freeroam", "English").forEach { out.write(le(it.length, 4) + it.toByteArray()) }
                }
                'c' -> {
                    out.write(le(2, 2))
                    // Each player entry holds a one-byte name length, the name and a four-byte
                    // number.
                    listOf("Ana" to 10, "Bo" to 3).forEach { (n, s) -> out.write(le(n.length, 1) + n.toByteArray() + le(s, 4)) }
                }
                'r' -> out.write(le(1, 2) + le(7, 1) + "version".toByteArray() + le(3, 1) + "1.0".toByteArray())
                else -> repeat(4) { out.write(le(0, 4)) }
            }
            val reply = out.toByteArray()
            socket.send(DatagramPacket(reply, reply.size, request.socketAddress))
        }
    }

    /**
     * Writes value little-endian into four bytes and keeps the first size of them. For example,
     * le(50, 2) gives 0x32 0x00. A value too large for size loses its high bytes.
     */
    private fun le(value: Int, size: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array().copyOf(size)
}
