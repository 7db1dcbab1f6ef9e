/*
 * Stand-in for the maker's update server (UpdateManager), not part of the app.
 * `update.php?versionCode=N` answers with the release under "update" in stubs/data.json: update is
 * true only when that release's versionCode is above N; the release's size and sha256 are those of
 * its file (next to data.json), which is served at `update/<file name>`.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class UpdateStub(seed: JsonObject, dir: File) {
    private val latest = seed["latest"]!!.jsonObject
    private val file = File(dir, latest["file"]!!.jsonPrimitive.content)

    /** Test hooks: the release's versionCode, and the sha256 announced (null: the file's real one). */
    var versionCode = latest["versionCode"]!!.jsonPrimitive.int
    var announcedSha: String? = null

    private val force = seed["force"]?.jsonPrimitive?.boolean ?: false
    private val checkHours = seed["checkHours"]?.jsonPrimitive?.int ?: 6

    fun install(server: HttpServer) {
        server.createContext("/update.php") { ex ->
            val have = StubHttp.form(ex.requestURI.rawQuery)["versionCode"]?.toIntOrNull()
            if (have == null) {
                StubHttp.reply(ex, 400, buildJsonObject { put("ok", false); put("message", "versionCode is required") })
                return@createContext
            }
            val bytes = file.readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            StubHttp.reply(ex, 200, buildJsonObject {
                put("ok", true)
                put("update", versionCode > have)
                put("force", force)
                put("checkHours", checkHours)
                if (versionCode > have) putJsonObject("latest") {
                    put("versionCode", versionCode)
                    put("versionName", latest["versionName"]!!.jsonPrimitive.content)
                    put("notes", latest["notes"]?.jsonPrimitive?.content.orEmpty())
                    put("published", latest["published"]?.jsonPrimitive?.content.orEmpty())
                    put("size", bytes.size)
                    put("sha256", announcedSha ?: sha)
                    put("url", "update/" + file.name)
                }
            })
        }
        server.createContext("/update/") { ex ->
            val name = ex.requestURI.path.removePrefix("/update/")
            if (name == file.name) StubHttp.reply(ex, 200, null, file.readBytes(), "application/vnd.android.package-archive")
            else StubHttp.reply(ex, 404, buildJsonObject { put("ok", false); put("message", "No such file") })
        }
    }
}
