package net.dramevan.mobile.query

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of the SA-MP UDP "server query" protocol
 * (opcode 'i' = basic information).
 *
 * Packet format (all multi-byte integers little-endian):
 *
 *   request  :  "SAMP" + ip(4, the server's address as 4 bytes)
 *                      + port(2) + opcode
 *
 * The server replies with the same 11-byte header followed by the payload.
 *
 *   reply    :  "SAMP" + ip(4) + port(2) + opcode + isPassworded(byte)
 *             + numPlayers(ui16) + maxPlayers(ui16)
 *             + hostname(len-prefixed) + gamemode + language
 *
 * `len-prefixed` = a uint32 byte length followed by that many bytes.
 */
object SampQuery {

    /**
     * Queries a server for its basic info.
     *
     * [timeoutMs] is per attempt, [attempts] how many times to ask before
     * giving up.
     */
    suspend fun queryInfo(
        host: String,
        port: Int,
        timeoutMs: Int = 2000,
        attempts: Int = 2,
    ): SampServerInfo = withContext(Dispatchers.IO) {
        // The host is resolved once, so every retry queries the same address.
        val ip = resolveIpv4(host)
        var failure: IOException? = null
        repeat(attempts) {
            try {
                // The first successful attempt returns from the whole withContext. Only an
                // IOException, including a receive timeout, leads to another attempt.
                return@withContext queryOnce(ip, port, timeoutMs, ServerTextMemory.key(host, port))
            } catch (e: IOException) {
                failure = e
            }
        }
        // failure is still null only when attempts is zero or negative, because then no attempt
        // ran.
        throw failure ?: SampQueryException("Query failed")
    }

    /**
     * Asks a server for its _players_ ('c').
     */
    suspend fun queryPlayers(host: String, port: Int, timeoutMs: Int = 2000): List<SampPlayer> =
        withContext(Dispatchers.IO) {
            val ip = resolveIpv4(host)
            val req = buildRequest(ip, port, OPCODE_CLIENTS)
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(ip, port))
                // The players reply can be much longer than an info reply, so this buffer is
                // larger than MAX_PACKET.
                val buf = ByteArray(8192)
                val replyPacket = DatagramPacket(buf, buf.size)
                socket.send(DatagramPacket(req, req.size))
                socket.receive(replyPacket)
                val key = ServerTextMemory.key(host, port)
                parsePlayers(buf, replyPacket.length, ServerTextMemory.choice(key), ServerTextMemory.hint(key))
            }
        }

    /**
     * Parses a players reply.
     *
     * The player names are decoded together under one charset, using
     * [choice] and [hint] — see [ServerText].
     */
    internal fun parsePlayers(
        data: ByteArray,
        length: Int,
        choice: TextCodepage = TextCodepage.AUTO,
        hint: TextCodepage = TextCodepage.AUTO,
    ): List<SampPlayer> {
        // The reply must hold the header plus the 2-byte player count.
        if (length < HEADER_SIZE + 2) throw SampQueryException("Reply too short ($length bytes)")
        for (i in MAGIC.indices) if (data[i] != MAGIC[i]) throw SampQueryException("Bad reply magic")
        // Byte 10 is the opcode: it follows 4 magic bytes, 4 address bytes and 2 port bytes.
        if (data[10] != OPCODE_CLIENTS) throw SampQueryException("Unexpected reply opcode")

        // The view starts right after the header and ends at the received length, so stale bytes
        // past length are never read.
        val buf = ByteBuffer.wrap(data, HEADER_SIZE, length - HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        try {
            // The player count is read unsigned, so a count of 0xFFFF means 65535 players, not -1.
            val count = buf.short.toInt() and 0xFFFF
            val raw = ArrayList<ByteArray>(count)
            val scores = ArrayList<Int>(count)
            repeat(count) {
                // Each name length is a single unsigned byte, so a name is at most 255 bytes. Too
                // few bytes left raises BufferUnderflowException, which is reported as a truncated
                // reply.
                val size = buf.get().toInt() and 0xFF
                raw.add(ByteArray(size).also(buf::get))
                scores.add(buf.int)
            }
            // All names in one report: a single charset, shared across them.
            val decoded = ServerText.decodeAll(raw, choice, hint).texts
            // decodeAll returns the texts in the same order as raw, so index i pairs each name
            // with its score.
            return List(count) { i -> SampPlayer(decoded[i], scores[i]) }
        } catch (e: BufferUnderflowException) {
            throw SampQueryException("Truncated reply", e)
        }
    }

    /**
     * Asks a server for its extra info ('o').
     */
    suspend fun queryExtra(host: String, port: Int, timeoutMs: Int = 1500): SampExtraInfo =
        withContext(Dispatchers.IO) {
            val reply = exchange(resolveIpv4(host), port, OPCODE_EXTRA, timeoutMs)
            parseExtra(reply.first, reply.second)
        }

    /**
     * Asks a server for its rules ('r').
     */
    suspend fun queryRules(host: String, port: Int, timeoutMs: Int = 1500): Map<String, String> =
        withContext(Dispatchers.IO) {
            val reply = exchange(resolveIpv4(host), port, OPCODE_RULES, timeoutMs)
            val key = ServerTextMemory.key(host, port)
            parseRules(reply.first, reply.second, ServerTextMemory.choice(key), ServerTextMemory.hint(key))
        }

    /** Sends one query request and returns the raw reply with its length. */
    private fun exchange(address: Inet4Address, port: Int, opcode: Byte, timeoutMs: Int): Pair<ByteArray, Int> {
        val req = buildRequest(address, port, opcode)
        return DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(address, port))
            val buf = ByteArray(8192)
            val replyPacket = DatagramPacket(buf, buf.size)
            socket.send(DatagramPacket(req, req.size))
            socket.receive(replyPacket)
            // The whole buffer is returned, but only the first length bytes belong to this reply.
            buf to replyPacket.length
        }
    }

    /** Throws if this isn't a reply to [opcode] from an SA-MP server. */
    private fun checkHeader(data: ByteArray, length: Int, opcode: Byte) {
        if (length < HEADER_SIZE) throw SampQueryException("Reply too short ($length bytes)")
        for (i in MAGIC.indices) if (data[i] != MAGIC[i]) throw SampQueryException("Bad reply magic")
        if (data[10] != opcode) throw SampQueryException("Unexpected reply opcode")
    }

    internal fun parseExtra(data: ByteArray, length: Int): SampExtraInfo {
        // A reply for another opcode or from a non-SA-MP source is rejected before any payload is
        // read.
        checkHeader(data, length, OPCODE_EXTRA)
        val buf = ByteBuffer.wrap(data, HEADER_SIZE, length - HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        return try {
            SampExtraInfo(
                readString(buf),
                readString(buf),
                readString(buf),
                readString(buf),
            )
        } catch (e: BufferUnderflowException) {
            throw SampQueryException("Truncated reply", e)
        }
    }

    internal fun parseRules(
        data: ByteArray,
        length: Int,
        choice: TextCodepage = TextCodepage.AUTO,
        hint: TextCodepage = TextCodepage.AUTO,
    ): Map<String, String> {
        checkHeader(data, length, OPCODE_RULES)
        val buf = ByteBuffer.wrap(data, HEADER_SIZE, length - HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        return try {
            // The rule count is unsigned, and the list below holds two entries per rule.
            val count = buf.short.toInt() and 0xFFFF
            // Every key and value in one report: one charset — see [ServerText].
            val raw = ArrayList<ByteArray>(count * 2)
            repeat(count) {
                // Each rule is read as its name first, then its value, each with a one-byte length
                // prefix.
                raw.add(ByteArray(buf.get().toInt() and 0xFF).also(buf::get))
                raw.add(ByteArray(buf.get().toInt() and 0xFF).also(buf::get))
            }
            val texts = ServerText.decodeAll(raw, choice, hint).texts
            // Rule names are trimmed and lowercased so lookups don't depend
            // on padding or case.
            buildMap {
                // Even indices hold rule names and odd indices their values. If two names are
                // equal after trimming and lowercasing, the later value overwrites the earlier
                // one.
                repeat(count) { i -> put(texts[i * 2].trim().lowercase(), texts[i * 2 + 1].trim()) }
            }
        } catch (e: BufferUnderflowException) {
            throw SampQueryException("Truncated reply", e)
        }
    }

    private fun resolveIpv4(host: String): Inet4Address {
        val resolved = try {
            InetAddress.getAllByName(host)
        } catch (e: UnknownHostException) {
            throw SampQueryException("Can't resolve $host", e)
        }
        // SA-MP over IPv4 only.
        return resolved.filterIsInstance<Inet4Address>().firstOrNull()
            ?: throw SampQueryException("$host has no IPv4 address")
    }

    /** magic + ip + port + opcode — the full request; the reply starts with the same 11 bytes. */
    private const val HEADER_SIZE = 11

    /** Receive buffer size for info replies. */
    private const val MAX_PACKET = 2048

    /** Longest string we accept a length prefix for, guarding a hostile header. */
    private const val MAX_STRING = 1024

    internal fun buildRequest(address: Inet4Address, port: Int, opcode: Byte): ByteArray {
        val buf = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(MAGIC)
        // The address bytes are written in network order as-is. Little-endian ordering applies
        // only to putShort.
        buf.put(address.address) // 4 raw bytes, no byte-swapping
        // Only the low 16 bits of port are kept, written little-endian. For example, 7777 is sent
        // as 0x61 0x1E.
        buf.putShort(port.toShort())
        buf.put(opcode)
        return buf.array()
    }

    private fun queryOnce(address: Inet4Address, port: Int, timeoutMs: Int, key: String): SampServerInfo {
        val req = buildRequest(address, port, OPCODE_INFO)
        return DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(address, port))

            val buf = ByteArray(MAX_PACKET)
            val replyPacket = DatagramPacket(buf, buf.size)

            val t0 = System.nanoTime()
            socket.send(DatagramPacket(req, req.size))
            // receive() throws SocketTimeoutException (an IOException) when no
            // reply arrives.
            socket.receive(replyPacket)
            // The ping covers the send and the wait for the reply. Integer division truncates, so
            // 1_999_999 ns gives 1 ms.
            val pingMs = (System.nanoTime() - t0) / 1_000_000

            // The charset remembered for this server is passed back in, so later queries decode
            // the same way.
            val info = parseInfo(buf, replyPacket.length, pingMs, ServerTextMemory.choice(key), ServerTextMemory.hint(key))
            // Remember which charset this server's reply decoded under.
            ServerTextMemory.noteQueried(key, info.textCodepage)
            info
        }
    }

    internal fun parseInfo(
        data: ByteArray,
        length: Int,
        pingMs: Long,
        choice: TextCodepage = TextCodepage.AUTO,
        hint: TextCodepage = TextCodepage.AUTO,
    ): SampServerInfo {
        if (length < HEADER_SIZE) throw SampQueryException("Reply too short ($length bytes)")

        for (i in MAGIC.indices) {
            if (data[i] != MAGIC[i]) throw SampQueryException("Bad reply magic")
        }
        if (data[10] != OPCODE_INFO) throw SampQueryException("Unexpected reply opcode")

        val buf = ByteBuffer.wrap(data, HEADER_SIZE, length - HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        try {
            // Any nonzero byte counts as passworded.
            val passworded = buf.get() != 0.toByte()
            val players = buf.short.toInt() and 0xFFFF
            val maxPlayers = buf.short.toInt() and 0xFFFF
            // The three strings are decoded together under one charset.
            val decoded = ServerText.decodeAll(
                listOf(readBytes(buf), readBytes(buf), readBytes(buf)),
                choice,
                hint,
            )
            // All three strings are trimmed after decoding, so padding never reaches
            // SampServerInfo.
            val texts = decoded.texts.map(String::trim)
            return SampServerInfo(
                texts[0],
                texts[1],
                texts[2],
                players,
                maxPlayers,
                passworded,
                pingMs,
                decoded.detected,
            )
        } catch (e: BufferUnderflowException) {
            throw SampQueryException("Truncated reply", e)
        }
    }

    private fun readString(buf: ByteBuffer): String {
        val raw = readBytes(buf)
        // Each string here picks its own charset, unlike the info reply, where all three share
        // one.
        val codepage = if (ServerText.isMultibyteUtf8(raw)) TextCodepage.UTF8 else TextCodepage.LATIN
        return ServerText.decode(raw, codepage).trim()
    }

    private fun readBytes(buf: ByteBuffer): ByteArray {
        // The uint32 length is widened to Long so that a top bit does not go negative. For
        // example, FF FF FF FF reads as 4294967295 and is rejected below instead of sizing an
        // array from a negative Int.
        val len = buf.int.toLong() and 0xFFFFFFFFL
        // Both limits are checked before allocating, so a bogus length never allocates more than
        // MAX_STRING bytes or reads past the packet's limit.
        if (len > MAX_STRING || len > buf.remaining()) {
            throw SampQueryException("Bad string length $len")
        }
        val bytes = ByteArray(len.toInt())
        buf.get(bytes)
        return bytes
    }

    private const val OPCODE_INFO = 'i'.code.toByte()
    private const val OPCODE_CLIENTS = 'c'.code.toByte()
    private const val OPCODE_RULES = 'r'.code.toByte()
    private const val OPCODE_EXTRA = 'o'.code.toByte()

    // "SAMP"
    private val MAGIC = byteArrayOf('S'.code.toByte(), 'A'.code.toByte(), 'M'.code.toByte(), 'P'.code.toByte())
}
