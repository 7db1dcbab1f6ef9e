/*
 * Stand-in for the app's servers, for tests and the start command (not part of the app):
 * one HTTP server on 127.0.0.1 that answers as the accounting system's gateway, the document
 * backup (sync.php), the licence server (license.php) and the update server. Its data starts
 * from stubs/data.json.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object StubServer {
    /** Starts the server on 127.0.0.1 (port 0: any free port); base URL is "http://127.0.0.1:PORT/". */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.start()
        return server
    }

    fun baseUrl(server: HttpServer) = "http://127.0.0.1:${server.address.port}/"
}
