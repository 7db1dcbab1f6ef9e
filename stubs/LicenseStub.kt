/*
 * Stand-in for the maker's licence server, `license.php` (LicenseManager), not part of the app.
 * It refuses every action (check, activate, register, recover, pwreset_request, pwreset_verify):
 * no licence, registration, PID recovery or password reset is ever granted, and no token is
 * issued. The reply carries a message that the app shows, and the support contacts from
 * stubs/data.json ("license.support": phone, email, whatsapp), which the app reads from every reply.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LicenseStub(private val support: JsonObject) {
    private val actions = setOf("check", "activate", "register", "recover", "pwreset_request", "pwreset_verify")

    fun install(server: HttpServer) {
        server.createContext("/license.php") { ex ->
            ex.requestBody.readBytes()
            val q = StubHttp.form(ex.requestURI.rawQuery)
            val action = q["action"].orEmpty()
            val (code, error, message) = when {
                action !in actions || q["deviceId"].isNullOrBlank() ->
                    Triple(400, "bad_request", "A known action and a deviceId are required")
                else -> Triple(403, "refused", "The stand-in licence server refuses every request ($action).")
            }
            StubHttp.reply(ex, code, buildJsonObject { put("ok", false); put("error", error); put("message", message); put("support", support) })
        }
    }
}
