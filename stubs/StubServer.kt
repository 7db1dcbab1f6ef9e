/*
 * Stand-in for the app's servers, for tests and the start command (not part of the app):
 * one HTTP server on 127.0.0.1 that answers as the accounting system's gateway, the document
 * backup (sync.php), the licence server (license.php) and the update server. Its data starts
 * from stubs/data.json.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object StubServer {
    /** The gateway and backup stand-ins of the server started last (tests use their hooks). */
    lateinit var gateway: GatewayStub
    lateinit var backup: BackupStub
    lateinit var update: UpdateStub

    /** stubs/data.json, read from the working directory (the project root) unless -Dstubs.data names it. */
    fun data() = Json.parseToJsonElement(File(System.getProperty("stubs.data", "stubs/data.json")).readText()).jsonObject

    /** Starts the server on 127.0.0.1 (port 0: any free port); base URL is "http://127.0.0.1:PORT/". */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val data = data()
        gateway = GatewayStub(data["gateway"]!!.jsonObject).also { it.install(server) }
        backup = BackupStub().also { it.install(server) }
        LicenseStub(data["license"]!!.jsonObject["support"]!!.jsonObject).install(server)
        update = UpdateStub(data["update"]!!.jsonObject, File(System.getProperty("stubs.data", "stubs/data.json")).absoluteFile.parentFile)
            .also { it.install(server) }
        server.start()
        return server
    }

    fun baseUrl(server: HttpServer) = "http://127.0.0.1:${server.address.port}/"
}

/** Runs the stand-in server alone: `stubs.StubServerKt [port]` (default 8089) prints its base URL and keeps serving. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8089)
    println("Stand-in server: " + StubServer.baseUrl(server))
}
