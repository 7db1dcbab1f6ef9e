/*
 * Pushes sales documents and counters to the server and pulls them back, signing every request
 * with HMAC-SHA256 over the sync secret. push and pull switch to the IO dispatcher and go through
 * call, which decides whether to attach the raw key. callOnce builds the signed request via signed
 * and url, and parse turns the reply into BackupData or an exception. prefs.syncKeyOk is the
 * shared state: parse sets it once the server confirms the key, and call clears it when the server
 * reports the key as unknown.
 */
package com.galvalia.kaidan.data.local

import android.util.Base64
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.settings.AppPrefs
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Backup der Verkaufsdokumente auf den Server (`sync.php`, action=push/pull).
 * Jede Anfrage wird per HMAC-SHA256 über Aktion, Gerät, Buch, Zeitstempel,
 * Nonce und Nutzlast-Hash signiert; der Sync-Key wird nur mitgeschickt,
 * solange der Server ihn noch nicht bestätigt hat.
 */
class DocBackup(
    private val prefs: AppPrefs,
    private val book: String,
) {
    /**
     * Lenient decoding: unknown server fields are skipped, and coerceInputValues lets unfitting
     * values fall back to property defaults; when encoding, defaults are written and null
     * properties are left out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
        explicitNulls = false
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Builds <updateUrl>/sync.php with action, deviceId and book as query parameters. A trailing
     * slash is trimmed first, so the path never doubles a slash, and an address that does not
     * parse as an http(s) URL throws IOException.
     */
    private fun url(action: String) =
        "${prefs.updateUrl.trim().trimEnd('/')}/sync.php"
            .toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("action", action)
            ?.addQueryParameter("deviceId", prefs.deviceId)
            ?.addQueryParameter("book", book)
            ?.build()
            ?: throw IOException("Invalid server URL")

    private fun parse(body: String): BackupData {
        val r = json.decodeFromString<BackupData>(body)
        // The key-unknown case is checked before the generic failure, so call can catch it and
        // retry with the key attached.
        if (!r.ok && r.error == "sync_key_unknown") throw KeyUnknown()
        if (!r.ok) throw IOException(r.message.ifBlank { r.error ?: "Backup failed" })
        // Once the server confirms the key, later requests stop sending it.
        if (r.keyOk && !prefs.syncKeyOk) prefs.syncKeyOk = true
        return r
    }

    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    private fun signed(action: String, body: ByteArray, withKey: Boolean): Request.Builder {
        // Seconds since the epoch; together with the random nonce and the body hash it ties the
        // signature to this one request.
        val ts = (System.currentTimeMillis() / 1000).toString()
        val nonceBytes = ByteArray(16)
        SecureRandom().nextBytes(nonceBytes)
        val nonce = hex(nonceBytes)
        val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body))
        // The signed text is v1 plus the fields joined by '|'. pull signs the SHA-256 of an empty
        // byte array, since it has no body.
        val msg = "v1|$action|${prefs.deviceId}|$book|$ts|$nonce|$bodyHash"
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(prefs.syncSecret, "HmacSHA256"))
        }
        val sig = hex(mac.doFinal(msg.toByteArray(Charsets.UTF_8)))

        val u = url(action)
        val b = Request.Builder()
            .url(u)
            .header("X-Sync-Ts", ts)
            .header("X-Sync-Nonce", nonce)
            .header("X-Sync-Sig", sig)
        if (withKey) {
            // Den Sync-Key nie im Klartext über http an einen entfernten Server senden.
            if (!u.isHttps && u.host !in LOCAL_HOSTS) {
                throw IOException("Document backup needs a secure server address (https://). Please check Settings → App Update.")
            }
            b.header("X-Sync-Key", Base64.encodeToString(prefs.syncSecret, Base64.NO_WRAP))
        }
        return b
    }

    private companion object {
        val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")
    }

    private class KeyUnknown : IOException("sync key unknown")

    private fun callOnce(action: String, body: ByteArray?, withKey: Boolean): BackupData {
        val b = signed(action, body ?: ByteArray(0), withKey)
        /**
         * Without a body the builder stays a GET; with one it becomes a POST of JSON.
         */
        if (body != null) {
            b.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        client.newCall(b.build()).execute().use { return parse(it.body?.string().orEmpty()) }
    }

    // Kennt der Server den Key nicht, wird einmal mit mitgeschicktem Key wiederholt.
    private fun call(action: String, body: ByteArray?): BackupData =
        try {
            // The key is sent only while it is unconfirmed. A KeyUnknown reply clears the flag and
            // retries exactly once with the key; a second KeyUnknown propagates as an IOException.
            callOnce(action, body, withKey = !prefs.syncKeyOk)
        } catch (e: KeyUnknown) {
            prefs.syncKeyOk = false
            callOnce(action, body, withKey = true)
        }

    suspend fun push(counters: Map<String, Int>, docs: List<SalesDoc>): BackupData =
        withContext(Dispatchers.IO) {
            val payload = buildJsonObject {
                put("counters", json.encodeToJsonElement(
                    MapSerializer(String.serializer(), Int.serializer()), counters))
                put("docs", json.encodeToJsonElement(
                    ListSerializer(SalesDoc.serializer()), docs))
            }.toString()
            call("push", payload.toByteArray(Charsets.UTF_8))
        }

    suspend fun pull(): BackupData = withContext(Dispatchers.IO) {
        call("pull", null)
    }
}
