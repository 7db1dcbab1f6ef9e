/*
 * Stand-in for the maker's document backup, `sync.php` (DocBackup), not part of the app. Every
 * request must carry X-Sync-Ts (within 5 minutes), a fresh X-Sync-Nonce and X-Sync-Sig = hex
 * HMAC-SHA256(device key, "v1|action|deviceId|book|ts|nonce|sha256hex(body)"); a device's key is
 * learnt from its first X-Sync-Key header (Base64), and without one the reply is "sync_key_unknown".
 * push stores the counters (highest wins) and documents (by docNo) per device and book; pull returns them.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackupStub {
    private val keys = HashMap<String, ByteArray>()
    private val nonces = HashSet<String>()
    private val counters = HashMap<String, MutableMap<String, Int>>()
    private val docs = HashMap<String, LinkedHashMap<String, JsonObject>>()

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    fun install(server: HttpServer) {
        server.createContext("/sync.php") { ex ->
            val body = ex.requestBody.readBytes()
            val (code, reply) = synchronized(this) {
                handle(StubHttp.form(ex.requestURI.rawQuery), { ex.requestHeaders.getFirst(it).orEmpty() }, body)
            }
            StubHttp.reply(ex, code, reply)
        }
    }

    private fun no(code: Int, error: String, message: String) =
        code to buildJsonObject { put("ok", false); put("error", error); put("message", message) }

    private fun handle(q: Map<String, String>, header: (String) -> String, body: ByteArray): Pair<Int, JsonObject> {
        val action = q["action"].orEmpty()
        val device = q["deviceId"].orEmpty()
        val book = q["book"].orEmpty()
        if (action !in setOf("push", "pull") || device.isBlank() || book.isBlank()) return no(400, "bad_request", "action, deviceId and book are required")
        header("X-Sync-Key").takeIf { it.isNotBlank() }?.let { k ->
            val key = Base64.getDecoder().decode(k)
            val known = keys.getOrPut(device) { key }
            if (!MessageDigest.isEqual(known, key)) return no(403, "key_mismatch", "This device is registered with another key")
        }
        val key = keys[device] ?: return no(401, "sync_key_unknown", "Unknown device")
        val ts = header("X-Sync-Ts").toLongOrNull() ?: 0L
        if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300) return no(401, "bad_time", "Request time is off")
        val nonce = header("X-Sync-Nonce")
        val msg = "v1|$action|$device|$book|$ts|$nonce|" + hex(MessageDigest.getInstance("SHA-256").digest(body))
        val sig = hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(msg.toByteArray()))
        if (!MessageDigest.isEqual(sig.toByteArray(), header("X-Sync-Sig").lowercase().toByteArray())) return no(401, "bad_signature", "Bad signature")
        if (nonce.length != 32 || !nonces.add("$device|$nonce")) return no(401, "replay", "Nonce already used")
        val id = "$device|$book"
        val c = counters.getOrPut(id) { HashMap() }
        val d = docs.getOrPut(id) { LinkedHashMap() }
        if (action == "push") {
            val p = Json.parseToJsonElement(String(body)).jsonObject
            (p["counters"] as? JsonObject)?.forEach { (k, v) -> c[k] = maxOf(c[k] ?: 0, v.jsonPrimitive.int) }
            (p["docs"] as? JsonArray)?.forEach { e ->
                val o = e.jsonObject
                (o["docNo"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let { d[it] = o }
            }
        }
        return 200 to buildJsonObject {
            put("ok", true); put("keyOk", true)
            put("counters", JsonObject(c.mapValues { JsonPrimitive(it.value) }))
            put("docs", JsonArray(if (action == "pull") d.values.toList() else emptyList()))
        }
    }
}
