package net.dramevan.mobile

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A stand-in for the outside hosts on 127.0.0.1, reached through [Hosts]: [answer] gets the
 * path (original host first), the method and the request body, and gives the status and body.
 */
class LocalHosts(answer: (path: String, method: String, body: ByteArray) -> Pair<Int, ByteArray>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (status, body) = answer(ex.requestURI.toString(), ex.requestMethod, ex.requestBody.readBytes())
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    init {
        System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    override fun close() {
        System.clearProperty(Hosts.PROPERTY)
        server.stop(0)
    }
}
