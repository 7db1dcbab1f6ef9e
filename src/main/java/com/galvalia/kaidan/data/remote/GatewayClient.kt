package com.galvalia.kaidan.data.remote

import com.galvalia.kaidan.BuildConfig
import com.galvalia.kaidan.data.repo.ApiException
import com.galvalia.kaidan.data.session.SessionStore
import com.galvalia.kaidan.data.settings.ServerSettings
import com.galvalia.kaidan.util.tr
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * HTTP client for the gateway: data, report and service calls for one account book, sent
 * with a bearer token from `oauth/token` that is refreshed the minute before it expires.
 * User-facing errors are bilingual.
 */
class GatewayClient(
    private val settings: ServerSettings,
    private val session: SessionStore,
    private val onUnauthorized: () -> Unit,
) {
    /**
     * Reuses the shared JSON configuration, so error bodies, token responses and data replies are
     * all parsed with the same settings.
     */
    private val json = ApiClient.json
    /**
     * Forces a trailing slash before parsing so that relative resolves append to the configured
     * path: a base path of "/api" becomes "/api/", and resolving "oauth/token" gives
     * "/api/oauth/token" instead of replacing the last segment with "/oauth/token". An unparseable
     * base URL makes toHttpUrl throw while the client is being constructed.
     */
    private val base: HttpUrl = settings.baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" }.toHttpUrl()
    /**
     * Trimmed once here and then placed into every data, report and service path as a single
     * encoded segment.
     */
    private val book: String = settings.accountBookId.trim()

    /** Unauthenticated client for the token refresh. */
    private val plain = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Every data, report and service call goes through this client. The interceptor attaches the
     * current token before each call, and the authenticator gets one retry with a forced refresh
     * when the server answers 401.
     */
    private val authed: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)   // server queries take time
        .writeTimeout(45, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            val token = ensureToken()
            // Builds on the caller's request, so the method, URL and body are kept and only the
            // headers change.
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
            // When sign-in failed, the request is still sent without a bearer header. The server's
            // 401 then sends control to the authenticator below, which tries one forced refresh.
            if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
            // Any IOException from the network surfaces from execute() to the public method that
            // started the call.
            chain.proceed(request.build())
        }
        .authenticator { _, response ->
            // One transparent refresh on 401, then give up.
            if (priorCount(response) >= 1) null
            else {
                // Forcing skips the still-valid check in ensureToken. A null result makes the
                // authenticator return null, so OkHttp hands the 401 response to execute(), where
                // it becomes an ApiException that includes lastAuthError.
                val fresh = ensureToken(force = true) ?: return@authenticator null
                // Reuses the failed request unchanged except for a replaced Authorization header.
                // Because this retry happens inside the call, the interceptor above does not run
                // again for it.
                response.request.newBuilder().header("Authorization", "Bearer $fresh").build()
            }
        }
        .apply {
            // Debug builds only: BASIC logging, with the Authorization header redacted.
            if (BuildConfig.DEBUG) {
                // Added after the token interceptor, so it logs the request after the Accept and
                // Authorization headers have been set.
                val logging = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                    redactHeader("Authorization")
                }
                // Release builds never add this interceptor, so no request or response lines are
                // logged there.
                addInterceptor(logging)
            }
        }
        .build()

    @Volatile
    private var token: String = ""

    // Serialize refreshes (several parallel requests must not all hit the token endpoint).
    private val tokenLock = Any()

    /**
     * Absolute expiry time in epoch milliseconds. It starts at 0, so the first call always fetches
     * a token.
     */
    @Volatile
    private var expiresAt = 0L

    /** Last reason the token could not be obtained — shown directly to the operator. */
    @Volatile
    var lastAuthError: String = ""
        /**
         * Only ensureToken can change this. It is cleared after every successful token fetch, so a
         * non-blank value always describes the latest failure.
         */
        private set

    /**
     * Starts blank, so the first token always comes from a full password sign-in. Later refreshes
     * reuse whatever the last token response handed back.
     */
    @Volatile
    private var refreshToken: String = ""

    /** Number of earlier responses in this call's redirect/auth chain. */
    private fun priorCount(r: Response): Int {
        // The authenticator uses this count to allow a single retry per call.
        var n = 0
        // For example, the first 401 of a call has no prior response, so the count is 0 and a
        // refresh is tried. The retried request's 401 has that first response as its prior, so the
        // count is 1 and the authenticator stops.
        var p = r.priorResponse
        while (p != null) {
            n++
            p = p.priorResponse
        }
        return n
    }

    /**
     * Returns a valid bearer token, refreshing when missing or about to expire. Returns null
     * and sets [lastAuthError] if sign-in failed (caller decides how to surface it).
     */
    fun ensureToken(force: Boolean = false): String? {
        // Parallel callers queue here. The first one fetches a token, and the ones after it see
        // the stored token as valid and return without a network call.
        synchronized(tokenLock) {
            val now = System.currentTimeMillis()
            // Before the first fetch, the tokens kept in the session store (from the last sign-in or
            // refresh) are taken over.
            if (token.isEmpty() && refreshToken.isBlank()) session.cachedToken?.let {
                token = it
                refreshToken = session.cachedRefreshToken.orEmpty()
                expiresAt = session.cachedExpiresAt
            }
            // Keeps a one-minute margin. With expiresIn 3600 fetched at time T, expiresAt is T +
            // 3,600,000 ms, and the token counts as valid only until T + 3,540,000, which is 59
            // minutes. A forced call always ignores the stored token.
            val valid = !force && token.isNotEmpty() && expiresAt > now + 60_000
            if (valid) return token

            // Try the refresh token first.
            val refreshed = if (refreshToken.isNotBlank()) {
                // Any failure in this block becomes null: a network error, a non-2xx reply, an
                // undecodable body or a blank access token. The code then falls through to the
                // password sign-in below.
                try {
                    // The client secret is sent only when one is configured, matching the password
                    // grant in requestToken.
                    val form = FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("client_id", settings.clientId)
                        .add("refresh_token", refreshToken)
                        .apply { if (settings.clientSecret.isNotBlank()) add("client_secret", settings.clientSecret) }
                        .build()
                    // Uses the plain client, not the authenticated one, so the token endpoint is
                    // never intercepted by ensureToken again while tokenLock is held.
                    plain.newCall(
                        Request.Builder()
                            .url(base.resolve("oauth/token")!!)
                            .post(form).build()
                    ).execute().use { resp ->
                        if (!resp.isSuccessful) null else {
                            val text = resp.body?.string().orEmpty()
                            // A reply that decodes but has a blank access token counts as a failed
                            // refresh.
                            json.decodeFromString(TokenResponse.serializer(), text).takeIf { it.accessToken.isNotBlank() }
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure falls through to a full sign-in.
                    null
                }
            } else null

            // Reached when no refresh token is held or the refresh returned null.
            val fresh = refreshed ?: run {
                // Refresh unavailable or failed: full sign-in with the saved settings.
                try {
                    // Fails fast without a network call when the saved settings are incomplete.
                    // The thrown message is caught just below and stored in lastAuthError.
                    if (!settings.isConfigured)
                        throw ApiException(tr("服务器连接资料未填写完整", "Server connection details are incomplete"))
                    // requestToken trims the fields and builds its own client. Its ApiException
                    // carries the server's message or a credentials message, and that text becomes
                    // lastAuthError.
                    requestToken(
                        baseUrl = settings.baseUrl,
                        clientId = settings.clientId,
                        clientSecret = settings.clientSecret,
                        book = settings.accountBookId,
                        user = settings.loginId,
                        password = settings.loginPassword,
                        connectionId = settings.connectionId,
                    )
                } catch (e: ApiException) {
                    lastAuthError = e.message.orEmpty()
                    null
                } catch (e: IOException) {
                    // Network failures get a fixed unreachable-server message, so no exception
                    // text from the transport layer ever reaches the operator.
                    lastAuthError = tr("无法连接服务器", "Cannot reach the server")
                    null
                }
            }
            if (fresh == null) {
                // Clears the token so that later calls attempt sign-in again instead of reusing a
                // stale value. expiresAt is left unchanged, but it is ignored while the token is
                // empty.
                token = ""
                return null
            }
            token = fresh.accessToken
            // Keeps the previous refresh token when the new response omits one.
            if (fresh.refreshToken.isNotBlank()) refreshToken = fresh.refreshToken
            // expiresIn is in seconds. A missing, zero or negative value is treated as one hour,
            // so 0 gives now + 3,600,000 ms.
            expiresAt = now + (if (fresh.expiresIn > 0) fresh.expiresIn else 3600L) * 1000
            // A signed-in session keeps the new tokens, so the next start reuses them.
            if (session.cachedToken != null) session.updateTokensBlocking(token, fresh.refreshToken, expiresAt)
            // Success wipes the earlier failure text, so execute's 401 message falls back to "HTTP
            // 401" unless a later failure sets it again.
            lastAuthError = ""
            return token
        }
    }

    /**
     * Forces a fresh token with the saved settings (the arguments are not used). Throws
     * [ApiException] carrying the last auth error when that fails.
     */
    fun login(username: String, password: String): TokenResponse {
        // Forced, so a valid cached token is replaced. This also runs the refresh-token path
        // before any password sign-in.
        val t = ensureToken(force = true)
        if (t == null) {
            // Prefers the stored reason from ensureToken and uses a generic sign-in failure only
            // when that reason is blank.
            throw ApiException(lastAuthError.ifBlank {
                tr("无法登入服务器", "Cannot sign in to the server")
            })
        }
        // Reports expiresIn as 0 rather than the real lifetime; the client itself tracks expiry in
        // expiresAt.
        return TokenResponse(accessToken = t, expiresIn = 0L)
    }

    // ---- generic data access -------------------------------------------------------

    private fun dataUrl(entity: String, key: String? = null, query: Map<String, String> = emptyMap()): HttpUrl {
        // Gives /v1/{book}/data/{entity}[/{key}] under the base path. addPathSegment
        // percent-encodes each value, so a key containing "/" stays a single segment.
        val b = base.newBuilder()
            .addPathSegment("v1")
            .addPathSegment(book)
            .addPathSegment("data")
            .addPathSegment(entity)
        if (key != null) b.addPathSegment(key)
        // Query values are encoded by the builder. Map order decides parameter order.
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    /** Reports URL: /v1/{book}/reports/{report}[/{format}]. */
    private fun reportUrl(report: String, format: String? = null, query: Map<String, String> = emptyMap()): HttpUrl {
        val b = base.newBuilder()
            .addPathSegment("v1")
            .addPathSegment(book)
            .addPathSegment("reports")
            .addPathSegments(report)  // Retail/SalesInvoice = two segments
        // The optional format segment is what separates a rendered file request from a metadata
        // request.
        if (format != null) b.addPathSegment(format)
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    /**
     * Calls a named service endpoint on the bridge (GET /v1/{book}/services/{name}).
     * Returns the parsed JSON element for the caller to decode; auth + error mapping mirror
     * [get]/[execute].
     */
    fun service(name: String, query: Map<String, String> = emptyMap()): JsonElement {
        // Same layout as dataUrl, but with a "services" segment and no key.
        val b = base.newBuilder()
            .addPathSegment("v1")
            .addPathSegment(book)
            .addPathSegment("services")
            .addPathSegment(name)
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        // Goes through execute, so it gets the same token handling, 401 retry and error-to-message
        // mapping as get.
        return execute(Request.Builder().url(b.build()).get().build())
    }

    /** Report metadata from GET /v1/{book}/reports/{report}. */
    fun reportInfo(report: String): JsonElement =
        execute(Request.Builder().url(reportUrl(report)).get().build())

    /** Render a report in the given format and return its bytes. */
    @Throws(ApiException::class, IOException::class)
    fun reportFile(report: String, format: String, query: Map<String, String>): ByteArray {
        // Rendering can take longer than the interactive read timeout.
        val client = authed.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
        // The derived client shares the interceptor, authenticator and connection pool of authed.
        // Only the read timeout differs.
        client.newCall(Request.Builder().url(reportUrl(report, format, query)).get().build())
            .execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The body is read only on failure. On success it is returned as raw bytes
                    // rather than parsed as JSON, which is why this method does not use execute.
                    val t = resp.body?.string().orEmpty()
                    // The server's own message wins. A 401 that survives the authenticator has no
                    // special case here and falls into the generic server-error line.
                    throw ApiException(errorMessage(t) ?: when (resp.code) {
                        403 -> tr("没有打印这张单的权限", "No permission to print this document")
                        404 -> tr("AutoCount 里找不到这张单", "Document not found in AutoCount")
                        else -> tr("服务器错误 (HTTP ${resp.code})", "Server error (HTTP ${resp.code})")
                    }, resp.code)
                }
                // A success with no body yields an empty array rather than null.
                return resp.body?.bytes() ?: ByteArray(0)
            }
    }

    /**
     * With no key it reads the entity collection. With a key it reads one record at
     * /data/{entity}/{key}.
     */
    fun get(entity: String, key: String? = null, query: Map<String, String> = emptyMap()): JsonElement =
        execute(Request.Builder().url(dataUrl(entity, key, query)).get().build())

    /**
     * Posts an empty JSON object to /data/{entity}/{key}/{action}.
     */
    fun action(entity: String, key: String, action: String): JsonElement =
        execute(
            Request.Builder()
                .url(dataUrl(entity, key).newBuilder().addPathSegment(action).build())
                .post("{}".toRequestBody(JSON_TYPE))
                .build()
        )

    /**
     * Serializes the given element as the request body and posts it to the entity collection,
     * without a key.
     */
    fun post(entity: String, body: JsonElement): JsonElement =
        execute(
            Request.Builder()
                .url(dataUrl(entity))
                .post(json.encodeToString(JsonElement.serializer(), body).toRequestBody(JSON_TYPE))
                .build()
        )

    private fun execute(req: Request): JsonElement {
        // use closes the response on every path, including the throw below.
        authed.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body was read before this check so that an error body can be parsed for a
            // message.
            if (!resp.isSuccessful) {
                val msg = errorMessage(text) ?: when (resp.code) {
                    // A 401 here means the authenticator already gave up, so lastAuthError usually
                    // holds the reason. Without one, "HTTP 401" is shown.
                    401 -> tr("无法登入 AutoCount 服务器：", "Cannot sign in to the AutoCount server: ") + lastAuthError.ifBlank { "HTTP 401" } + tr("（请到 设置 → 服务器连接 检查）", " (check Settings → Server Connection)")
                    429 -> tr("请求太频繁，请稍后再试", "Too many requests, please try again shortly")
                    403 -> tr("没有权限执行此操作", "You do not have permission for this action")
                    404 -> tr("找不到资料", "Record not found")
                    else -> tr("服务器错误 (HTTP ${resp.code})", "Server error (HTTP ${resp.code})")
                }
                // The server still refuses after the one refresh: the session is over, sign out.
                if (resp.code == 401) onUnauthorized()
                // Carries the HTTP code so callers can tell permission, missing-record and
                // rate-limit failures apart.
                throw ApiException(msg, resp.code)
            }
            // An empty success body, such as a 204 reply, returns JsonNull instead of failing to
            // parse. A non-blank body that is not JSON makes the parser throw.
            return if (text.isBlank()) JsonNull else json.parseToJsonElement(text)
        }
    }

    /**
     * Pull a readable message out of a non-2xx body: `error.message`, then
     * `error_description`, `message`, `title`, or a plain `error` string. A body that yields
     * nothing returns null so the caller falls back to the HTTP-code message.
     */
    private fun errorMessage(text: String): String? =
        runCatching {
            // Because runCatching is inline, this return leaves errorMessage with null when the
            // body is not a JSON object. Parse errors are turned into null by getOrNull.
            val obj = json.parseToJsonElement(text) as? JsonObject ?: return null
            val err = obj["error"]
            val message = when {
                // When "error" is an object, only its "message" is read and the later keys are not
                // consulted.
                err is JsonObject -> (err["message"] as? JsonPrimitive)?.contentOrNull
                // For example, {"error":"invalid_grant","error_description":"Bad password"} has a
                // primitive error, so this branch returns "Bad password".
                obj["error_description"] is JsonPrimitive -> (obj["error_description"] as JsonPrimitive).contentOrNull
                obj["message"] is JsonPrimitive -> (obj["message"] as JsonPrimitive).contentOrNull
                obj["title"] is JsonPrimitive -> (obj["title"] as JsonPrimitive).contentOrNull
                else -> (err as? JsonPrimitive)?.contentOrNull
            }
            // A blank message counts as none, so callers use their HTTP-code text.
            message?.takeIf { it.isNotBlank() }
        }.getOrNull()

    companion object {
        // Shared by action, post and bind for their JSON request bodies.
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        // Same extraction as errorMessage but checks "error_description" first. For
        // {"error":{"message":"A"},"error_description":"B"} this returns B where errorMessage
        // returns A. It is used for token, sign-in test and pairing replies.
        private fun errorOf(text: String): String? =
            runCatching {
                val obj = ApiClient.json.parseToJsonElement(text) as? JsonObject ?: return null
                val err = obj["error"]
                val message = when {
                    obj["error_description"] is JsonPrimitive -> (obj["error_description"] as JsonPrimitive).contentOrNull
                    err is JsonObject -> (err["message"] as? JsonPrimitive)?.contentOrNull
                    obj["message"] is JsonPrimitive -> (obj["message"] as JsonPrimitive).contentOrNull
                    obj["title"] is JsonPrimitive -> (obj["title"] as JsonPrimitive).contentOrNull
                    else -> (err as? JsonPrimitive)?.contentOrNull
                }
                message?.takeIf { it.isNotBlank() }
            }.getOrNull()

        /** Request a token; throws [ApiException] with a readable message on failure. */
        fun requestToken(
            baseUrl: String,
            clientId: String,
            clientSecret: String,
            book: String,
            user: String,
            password: String,
            connectionId: String = "",
        ): TokenResponse {
            // Password grant. The password is sent untrimmed while the other fields are trimmed.
            // Secret, book id and connection id are omitted when blank.
            val form = FormBody.Builder()
                .add("grant_type", "password")
                .add("client_id", clientId.trim())
                .add("username", user.trim())
                .add("password", password)
                .apply { if (clientSecret.isNotBlank()) add("client_secret", clientSecret.trim()) }
                .apply { if (book.isNotBlank()) add("account_book_id", book.trim()) }
                // The paired phone's connection id, when set.
                .apply { if (connectionId.isNotBlank()) add("connection_id", connectionId.trim()) }
                .build()
            // A separate client with no token interceptor, since this call is what produces the
            // token.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
            client.newCall(
                Request.Builder()
                    .url(baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" }.toHttpUrl()
                        .resolve("oauth/token")!!)
                    .post(form)
                    .build()
            ).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The server's own text is preferred. 400 and 401 without a readable body map
                    // to a wrong-credentials message.
                    val serverMsg = errorOf(text)
                    throw ApiException(
                        serverMsg ?: when (resp.code) {
                            400, 401 -> tr("Login ID、密码或 Client 资料错误", "Wrong login ID, password or client details")
                            else -> tr("登入失败 (HTTP ${resp.code})", "Sign-in failed (HTTP ${resp.code})")
                        },
                        resp.code
                    )
                }
                // A success body that is not a valid token response counts as no token.
                val token = runCatching { ApiClient.json.decodeFromString(TokenResponse.serializer(), text) }
                    .getOrElse { throw ApiException(tr("服务器没有返回 token", "The server returned no token")) }
                // A reply with no access token is rejected even though the HTTP status was 2xx.
                if (token.accessToken.isBlank()) throw ApiException(tr("服务器没有返回 token", "The server returned no token"))
                return token
            }
        }

        /** Reachability check via the relative `health` path. Returns the reported status and
         *  version for the status line; throws with a readable reason when unreachable. */
        @Throws(ApiException::class, IOException::class)
        fun checkHealth(baseUrl: String): String {
            // Same trailing-slash normalization as the instance base, so "health" resolves under
            // the configured path.
            val base = baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" }.toHttpUrl()
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
            client.newCall(Request.Builder().url(base.resolve("health")!!).get().build())
                .execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Any non-2xx status fails with just the code, without reading a server
                    // message.
                    if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}")
                    // A body that is not a JSON object is tolerated: the status then defaults to
                    // "ok" and no version is shown.
                    val h = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                    val ok = (h?.get("status") as? JsonPrimitive)?.contentOrNull ?: "ok"
                    val ver = (h?.get("version") as? JsonPrimitive)?.contentOrNull
                    // With a version the result is the status, " · v" and the version; without one
                    // it is the status alone.
                    return if (ver != null) "$ok · v$ver" else ok
                }
        }

        /**
         * Test that sign-in works end-to-end: fetch a token, then call one entity on the
         * chosen account book (proves the book id really exists). Returns a success line.
         */
        fun testSignIn(
            baseUrl: String,
            clientId: String,
            clientSecret: String,
            book: String,
            user: String,
            password: String,
            connectionId: String = "",
        ): String {
            // Fails here with requestToken's readable message before any account book is checked.
            val token = requestToken(baseUrl, clientId, clientSecret, book, user, password, connectionId)
            // Prove the account book is valid: read one record from a common entity.
            val probe = baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" }.toHttpUrl().newBuilder()
                .addPathSegment("v1")
                .addPathSegment(book.trim())
                .addPathSegment("data")
                .addPathSegment("taxcodes")   // small & universal; just a connectivity check
                .addQueryParameter("pageSize", "1")
                .build()
            // A fresh client with the header set by hand, so this check needs no GatewayClient
            // instance or saved settings.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
            // With no method set, the builder sends a GET.
            client.newCall(
                Request.Builder().url(probe)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer ${token.accessToken}")
                    .build()
            ).execute().use { resp ->
                if (resp.code == 403) {
                    // A 403 still proves that the token and the book are accepted, so it counts as
                    // success with limited rights. It returns early, without the expiry note.
                    return tr(
                        "登入成功，账套可用。这个 AutoCount 用户的权限有限，没有权限的功能会变灰（按「同步」后读取）。",
                        "Signed in, account book OK. This AutoCount user has limited access rights: functions without rights are greyed out (read when you tap Sync)."
                    )
                }
                if (!resp.isSuccessful) {
                    // Only here is the body read, to pull a server message for the error.
                    val serverMsg = errorOf(resp.body?.string().orEmpty())
                    throw ApiException(tr("已登入，但无法打开这个账套：", "Signed in, but this account book cannot be opened: ") + (serverMsg ?: "HTTP ${resp.code}"))
                }
            }
            // Integer division: 3600 s gives 60 min, while 30 s gives 0 and the validity note is
            // left off.
            val mins = if (token.expiresIn > 0) token.expiresIn / 60 else 0L
            return tr("登入成功，账套可用", "Signed in, account book OK") +
                (if (mins > 0) tr("（token 有效 $mins 分钟，会自动更新）", " (token valid $mins min, renewed automatically)") else "")
        }

        // ---------------------------------------------------------------------------------
        // QR pairing: the phone posts the scanned pairing code plus its device id to
        // `connect/bind` and gets back the connection id, app and company names and the
        // account books this connection can open.
        // ---------------------------------------------------------------------------------

        /** An account book: id and name. */
        data class AccountBook(val id: String, val name: String)

        /** Pairing result: the long-lived credential + the routing names the server handed over. */
        data class PairResult(
            val connectionId: String,
            val clientId: String,
            val company: String,
            val app: String,
            /** The account books this connection can open — the picker's list. */
            val books: List<Triple<String, String, Boolean>>,  // id, name, connector online
        )

        /**
         * Normalize a scanned pairing code: keep the part after the last `#`, trim
         * whitespace and uppercase it.
         */
        fun pairCodeOf(text: String): String =
            text.trim().substringAfterLast('#').trim().uppercase()

        /**
         * POST `connect/bind` → the [PairResult]. Throws [ApiException] with a readable
         * message when pairing fails.
         */
        fun bind(baseUrl: String, code: String, deviceId: String, deviceName: String): PairResult {
            // [pairCodeOf] normalizes the scanned text.
            val cleanCode = pairCodeOf(code)
            /**
             * JSON body for connect/bind: the normalized code, the device id and name, and a fixed
             * kind of "phone".
             */
            val body = buildJsonObject {
                put("code", cleanCode)
                put("device_id", deviceId)
                // A blank device name becomes "Phone", and the name is capped at 80 characters.
                put("device_name", deviceName.trim().ifEmpty { "Phone" }.take(80))
                put("kind", "phone")
            }
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
            client.newCall(
                Request.Builder()
                    .url(baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" }.toHttpUrl()
                        .resolve("connect/bind")!!)
                    .post(ApiClient.json.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_TYPE))
                    .build()
            ).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // On success the reply is parsed here and the method returns. Every other path
                // falls through to the error mapping below.
                if (resp.isSuccessful) {
                    // Expects a JSON object at the top level; any other shape makes the cast
                    // throw.
                    val obj = ApiClient.json.parseToJsonElement(text) as JsonObject
                    // Missing or non-string fields read as empty.
                    fun s(o: JsonObject?, key: String) = (o?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
                    // Reads a string field from a nested object such as app or tenant, giving an
                    // empty string when anything is missing.
                    fun sub(key: String, field: String) =
                        ((obj[key] as? JsonObject)?.get(field) as? JsonPrimitive)?.contentOrNull.orEmpty()
                    // Non-object entries and entries with a blank id are dropped. connector_online
                    // is true only when its primitive content equals "true", which covers both a
                    // JSON boolean true and the string "true".
                    val books = (obj["account_books"] as? JsonArray).orEmpty()
                        .mapNotNull { it as? JsonObject }
                        // `connector_online` tells the picker whether a book can open right now.
                        .map { Triple(s(it, "id"), s(it, "name"), (it["connector_online"] as? JsonPrimitive)?.contentOrNull == "true") }
                        .filter { it.first.isNotBlank() }
                    val connectionId = s(obj, "connection_id")
                    // A success without a connection id is treated as a failure, since that id is
                    // the credential the pairing returns.
                    if (connectionId.isBlank())
                        throw ApiException(tr("服务器没有返回连接 ID", "The server returned no connection ID"))
                    return PairResult(
                        connectionId =   connectionId,
                        clientId =       sub("app", "client_id"),
                        company =        sub("tenant", "name"),
                        app =            sub("app", "name"),
                        books =          books,
                    )
                }
                // Map the known error codes to readable messages; fall back to the server
                // message, then a generic line.
                val errorCode = runCatching {
                    // The error code may be a plain "error" string or error.code inside an object.
                    // Anything unparseable gives an empty code and falls to the generic branch.
                    val obj = ApiClient.json.parseToJsonElement(text) as? JsonObject
                    ((obj?.get("error") as? JsonPrimitive)
                        ?: ((obj?.get("error") as? JsonObject)?.get("code") as? JsonPrimitive))?.contentOrNull
                }.getOrNull().orEmpty()
                // Unknown codes fall back to the server's own message through errorOf, and then to
                // a line with the HTTP status.
                val readable = when (errorCode) {
                    "invalid_code" ->   tr("配对码不正确，或这家公司没有开通这个 App", "Wrong pairing code, or the company is not enabled for this app")
                    "wrong_app" ->      tr("这个配对码是给另一个 App 用的", "This pairing code is for another app")
                    "code_closed" ->    tr("这个配对码已被关闭，请管理员发新的配对码", "This pairing code was closed: ask the administrator for a new code")
                    "code_expired" ->   tr("配对码已过期（一般 15 分钟有效），请管理员发新的配对码", "The pairing code has expired (usually valid 15 minutes): ask the administrator for a new code")
                    "device_limit" ->   tr("这个配对码的设备数量已满，请管理员发新的配对码", "This pairing code has reached its device limit: ask the administrator for a new code")
                    "rate_limit_exceeded" -> tr("尝试太多次，请等一分钟再试", "Too many tries: wait a minute and try again")
                    else ->             errorOf(text) ?: tr("配对失败 (HTTP ${resp.code})", "Pairing failed (HTTP ${resp.code})")
                }
                // Carries the HTTP status along with the readable text.
                throw ApiException(readable, resp.code)
            }
        }
    }
}
