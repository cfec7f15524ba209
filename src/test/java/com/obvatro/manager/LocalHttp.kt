/*
 * Serves canned responses from a loopback HTTP server so a test can point code at url(path) and
 * get a fixed status and JSON body for each path. The server starts as soon as the object is built
 * and stops on close, so it belongs in a use block.
 */
package com.obvatro.manager

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A REST / file server on 127.0.0.1 (port 0): each path answers its status and body. */
class LocalHttp(routes: Map<String, Pair<Int, String>>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and url reads that port back from the server's
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = routes[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer that no body follows, so empty routes, including the
            // 404 default, send headers only and close the exchange.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
