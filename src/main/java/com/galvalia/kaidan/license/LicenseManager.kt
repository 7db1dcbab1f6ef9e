package com.galvalia.kaidan.license

import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.kaidan.BuildConfig
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.util.tr
import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Mask a hardware ID for display.
 *  With three or more groups separated by '-', the first and last group stay
 *  visible and every group in between becomes bullets of the same length.
 *  Otherwise IDs of up to 8 characters are fully masked, longer ones keep only
 *  their first and last four characters. */
fun maskHardwareId(id: String): String {
    val p = id.split('-')
    // A 10-character ID without enough dashes, "ABCDEFGHIJ", becomes "ABCD••GHIJ"; an empty ID
    // returns empty.
    return if (p.size >= 3) {
        // "AB12-CD34-EF56" becomes "AB12-••••-EF56"; an empty group stays empty.
        p.mapIndexed { i, s -> if (i == 0 || i == p.lastIndex) s else "•".repeat(s.length) }
            .joinToString("-")
    } else if (id.length <= 8) "•".repeat(id.length)
    else id.take(4) + "•".repeat(id.length - 8) + id.takeLast(4)
}

/**
 * Licensing: a signed JSON payload from the license server is cached in prefs and verified
 * against the bundled public key on every evaluation. Without a valid payload the trial
 * counts from the install date. The clock is clamped to the last seen time.
 */
class LicenseManager(
    private val context: Context,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
) {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    private val publicKey: PublicKey by lazy {
        val pem = context.assets.open("license_public.pem").bufferedReader().use { it.readText() }
        val b64 = pem.lines().filterNot { it.startsWith("-----") }.joinToString("")
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.DEFAULT)))
    }

    // 离线解锁（见 OfflineUnlock）
    val offline: OfflineUnlock = OfflineUnlock(context, prefs.deviceId)

    var state by mutableStateOf(evaluate()); private set
    var checking by mutableStateOf(false); private set
    /** Purchase info from the last server response; cached in prefs. */
    var purchaseInfo by mutableStateOf(prefs.licInfo); private set

    /** Server-controlled feature flags from the last response; defaults when nothing is cached. */
    var features by mutableStateOf(
        runCatching { json.decodeFromString<Features>(prefs.licFeatures) }.getOrNull() ?: Features(),
    ); private set

    /** Device id from prefs; sent with every license call. */
    val deviceId: String get() = prefs.deviceId

    private fun nowSec() = System.currentTimeMillis() / 1000
    /** Current time, never earlier than the stored last-seen time; moves the stored value forward. */
    private fun clamp(): Long {
        val n = nowSec()
        val seen = prefs.licLastSeen
        if (n > seen) prefs.licLastSeen = n
        return maxOf(n, seen)
    }

    private fun verified(token: String, sig: String): LicPayload? {
        return try {
            if (token.isBlank() || sig.isBlank()) return null
            val payloadBytes = Base64.decode(token, Base64.DEFAULT)
            val s = Signature.getInstance("")
            s.initVerify(publicKey); s.update(payloadBytes)
            if (!s.verify(Base64.decode(sig, Base64.DEFAULT))) return null
            val p = json.decodeFromString<LicPayload>(String(payloadBytes))
            if (p.device != deviceId || p.pkg != context.packageName) return null   // replay guard
            p
        } catch (_: Throwable) { null }
    }

    private fun evaluate(): LicenseState {
        val now = clamp()
        val p = verified(prefs.licToken, prefs.licSig)
        if (p == null) {
            // No (valid) token yet: trial counts from install date (PackageInfo).
            val installTs = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime / 1000
            }.getOrDefault(now)
            val end = installTs + DEFAULT_TRIAL_DAYS * 86400L
            return if (now < end) LicenseState(LicStatus.TRIAL, daysLeft(end, now), end)
            else LicenseState(LicStatus.EXPIRED, 0, end)
        }
        // The signed issue time is a lower bound for the current time.
        val now2 = maxOf(now, p.issued)
        return evaluateSigned(p, now2).copy(series = p.series)
    }

    // State from a verified payload and the clamped time; no side effects.
    private fun evaluateSigned(p: LicPayload, now: Long): LicenseState = when {
        p.status == "full" -> LicenseState(LicStatus.FULL, 0, 0L, p.licensee, p.pid, true)
        // 吊销：锁定，仍带上 pid
        p.status == "revoked" -> LicenseState(LicStatus.REVOKED, 0, 0L, "", p.pid, true)
        now < p.trialEnd -> LicenseState(LicStatus.TRIAL, daysLeft(p.trialEnd, now), p.trialEnd, "", "", true)
        else -> LicenseState(LicStatus.EXPIRED, 0, p.trialEnd, "", "", true)
    }

    private fun daysLeft(end: Long, now: Long) = (((end - now) + 86399) / 86400).toInt().coerceAtLeast(0)

    /** Re-evaluate locally (cheap). */
    fun refreshLocal() { state = evaluate() }

    /**
     * App 回到前台的入口：先本地判一遍，再按需查服务器。上次检查超过 1 小时、处于锁定、
     * 尚未经服务器确认或离线解锁未就绪时都会查。
     */
    fun onResume(user: String) {
        refreshLocal()
        val cached = nowSec() - prefs.licLastCheck <= 3600L && !state.locked
        val unlockValid = state.confirmed && offline.ready   // 已验证 + 离线解锁就绪
        if (cached && unlockValid) return
        scope.launch(Dispatchers.Main) { check(user) }
    }

    /**
     * Verify with the server. Returns null on success, or a user-facing error message
     * (network failure keeps the previous local state — offline-grace).
     */
    suspend fun check(user: String = ""): String? = call("check", user, pid = "")

    /** Activate with a PID; returns null on success or a user-facing error message. */
    suspend fun activate(pid: String, email: String): String? =
        call("activate", "", pid.trim().uppercase(), mapOf("email" to email.trim()))

    /** The licence screen's form of [activate]: true on success, else the message is in [lastError]. */
    suspend fun activateByPaddle(pid: String, email: String): Boolean =
        activate(pid, email).also { lastError = it } == null
    var lastError: String? by mutableStateOf(null); private set

    /** 注册：把姓名/公司/邮箱/电话随 register 请求发给服务器。 */
    suspend fun register(name: String, company: String, email: String, phone: String): String? =
        call("register", "", "", mapOf("name" to name.trim(), "company" to company.trim(), "email" to email.trim(), "phone" to phone.trim()))

    /** The licence screen's form of [recover]: success, or failure carrying the message. */
    suspend fun recoverLicense(email: String, name: String, phone: String): Result<String> =
        recover(email, name, phone).let { (ok, msg) -> if (ok) Result.success(msg) else Result.failure(Exception(msg)) }

    /** 自助找回 PID：把 email/姓名/电话发给服务器，返回（是否成功, 提示文案）。 */
    suspend fun recover(email: String, name: String, phone: String): Pair<Boolean, String> {
        val base = prefs.updateUrl.trim().trimEnd('/')
        val url = "$base/license.php".toHttpUrlOrNull()
            ?.newBuilder()?.addQueryParameter("action", "recover")
            ?.addQueryParameter("deviceId", deviceId)
            ?.addQueryParameter("email", email.trim())
            ?.addQueryParameter("name", name.trim())
            ?.addQueryParameter("phone", phone.trim())
            ?.build() ?: return false to tr("", "Invalid license server URL")
        checking = true
        return try {
            val resp = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    json.decodeFromString<LicResponse>(r.body?.string().orEmpty())
                }
            }
            resp.support?.let { saveSupport(it) }
            if (resp.ok) true to tr(
                "如果 email、姓名和电话都与登记资料相符，PID 已发送到该 email，请查收（也请看垃圾邮件）。没收到请联系客服 ${support.phone}${support.email}",
                resp.message,
            ) else false to when (resp.error) {
                "rate_limited" -> tr("请求太频繁，请一小时后再试", resp.message)
                "bad_email" -> tr("请输入正确的 email", resp.message)
                "bad_phone" -> tr("请输入登记时的电话", resp.message)
                "bad_name" -> tr("请输入登记时的姓名", resp.message)
                else -> resp.message.ifBlank { tr("", "Failed") }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false to tr("", "Cannot reach the license server: ") + (e.message ?: e.javaClass.simpleName)
        } finally {
            checking = false
        }
    }

    private suspend fun call(action: String, user: String, pid: String, extra: Map<String, String> = emptyMap()): String? {
        if (checking) return null
        val base = prefs.updateUrl.trim().trimEnd('/')
        val url = "$base/license.php".toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("action", action)
            ?.addQueryParameter("deviceId", deviceId)
            ?.addQueryParameter("pid", pid)
            // Device brand/model and user go with every call.
            ?.addQueryParameter("brand", Build.MANUFACTURER)
            ?.addQueryParameter("model", Build.MODEL)
            ?.addQueryParameter("user", user)
            ?.addQueryParameter("versionName", BuildConfig.VERSION_NAME)
        extra.forEach { (k, v) -> url?.addQueryParameter(k, v) }
        val u = url?.build() ?: return tr("", "Invalid license server URL")
        checking = true
        return try {
            val resp = withContext(Dispatchers.IO) {
                // 离线解锁密钥放在 POST 表单里上送（不在 URL 上）。
                val body = FormBody.Builder()
                    .add("", offline.keyBase64).build()
                client.newCall(Request.Builder().url(u).post(body).build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (text.isBlank()) throw IOException("HTTP ${resp.code}")
                    json.decodeFromString<LicResponse>(text)
                }
            }
            val p = verified(resp.token, resp.sig)
            when {
                p != null -> {
                    prefs.licToken = resp.token
                    prefs.licSig = resp.sig
                    prefs.licLastSeen = p.issued
                    prefs.licLastCheck = nowSec()   // 仅在验签成功时刷新
                }
                resp.token.isNotBlank() -> return tr("", "License verification failed")   // bad signature
            }
            prefs.licInfo = resp.info
            purchaseInfo = resp.info
            resp.support?.let { saveSupport(it) }
            // 服务器下发的解锁指纹交给离线解锁。
            resp.unlock?.let { offline.onServerFingerprint(it.fp) }
            resp.features?.let {
                features = it
                prefs.licFeatures = json.encodeToString(Features.serializer(), it)
            }
            reg = resp.reg
            prefs.licReg = resp.reg?.let { json.encodeToString(RegInfo.serializer(), it) } ?: ""
            state = evaluate()   // 按缓存的签名载荷重新判定
            if (resp.ok) null else resp.message.ifBlank { resp.error ?: tr("", "Failed") }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            tr("", "Cannot reach the license server: ") + (e.message ?: e.javaClass.simpleName)
        } finally {
            checking = false
        }
    }

    // ── 密码重置：经 license.php 的 pwreset_request / pwreset_verify ─────────────

    private suspend fun pwCall(params: Map<String, String>): PwResetResponse {
        val base = prefs.updateUrl.trim().trimEnd('/')
        val url = "$base/license.php".toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("deviceId", deviceId)
            ?.apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            ?.build() ?: throw IOException(tr("", "Invalid license server URL"))
        return withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (text.isBlank()) throw IOException("HTTP ${r.code}")
                json.decodeFromString<PwResetResponse>(text)
            }
        }
    }

    private fun pwError(resp: PwResetResponse): String = when (resp.error) {
        "rate_limited" -> tr("请求太频繁，请一小时后再试", "Too many requests. Please try again in an hour.")
        "expired" -> tr("验证码已过期，请重新发送", "The code has expired. Please request a new one.")
        "too_many" -> tr("错误次数太多，请重新发送验证码", "Too many wrong tries. Please request a new code.")
        "wrong_code" -> tr("验证码不正确", "The code is not correct.")
        // 这台设备在服务器上没有登记 email：提示联系客服。
        "no_email" -> tr(
            "这台设备没有登记 email，无法发送验证码。请联系客服 ${support.phone}${support.email}",
            "No email is registered for this device, so no code can be sent. " +
                "Please contact support: ${support.phone} (Tel / WhatsApp) or ${support.email}.",
        )
        else -> resp.message.ifBlank { tr("", "Failed") }
    }

    /** 第 1 步：请求发送验证码；成功时返回服务器给出的 email。 */
    suspend fun requestPasswordReset(user: String): Pair<Boolean, String> {
        checking = true
        return try {
            val resp = pwCall(mapOf("action" to "pwreset_request", "user" to user.trim().uppercase()))
            if (resp.ok) true to resp.email else false to pwError(resp)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false to tr("无法连接服务器：", "Cannot reach the server: ") + (e.message ?: e.javaClass.simpleName)
        } finally {
            checking = false
        }
    }

    /**
     * 第 2 步：提交邮箱验证码，并校验服务器返回的签名载荷。成功返回空串。
     */
    suspend fun confirmPasswordReset(user: String, code: String): Pair<Boolean, String> {
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val u = user.trim().uppercase()
        checking = true
        return try {
            val resp = pwCall(
                mapOf("action" to "pwreset_verify", "user" to u, "code" to code.trim(), "nonce" to nonce),
            )
            if (!resp.ok) return false to pwError(resp)
            val payloadBytes = verifySigned(resp.token, resp.sig)   // 签名不对 → 不信
            val p = payloadBytes?.let { json.decodeFromString<PwResetPayload>(String(it)) }
            if (p == null) return false to tr("", "Verification failed")
            // 用途 / 设备 / 用户 / 本次 nonce / 包名都必须相符
            val valid = p.purpose == "pwreset" && p.device == deviceId && p.user == u &&
                p.nonce == nonce && p.pkg == context.packageName
            if (valid) true to "" else false to tr("", "Verification failed")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false to tr("无法连接服务器：", "Cannot reach the server: ") + (e.message ?: e.javaClass.simpleName)
        } finally {
            checking = false
        }
    }

    /** The forgot-password dialog's form of [requestPasswordReset]. */
    suspend fun forgotPassword(user: String): PasswordResult =
        requestPasswordReset(user).let { (ok, s) -> if (ok) PasswordResult.Sent(s) else PasswordResult.Failure(s) }

    /** The dialog's form of [confirmPasswordReset]; on Sent the caller stores [newPassword] itself. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun resetPassword(user: String, code: String, newPassword: String): PasswordResult =
        confirmPasswordReset(user, code).let { (ok, s) -> if (ok) PasswordResult.Sent("") else PasswordResult.Failure(s) }

    /** 校验 license 同款签名；返回 payload 字节（验签通过才返回）。 */
    private fun verifySigned(token: String, sig: String): ByteArray? = try {
        if (token.isBlank() || sig.isBlank()) null else {
            val bytes = Base64.decode(token, Base64.DEFAULT)
            val s = Signature.getInstance("")
            s.initVerify(publicKey); s.update(bytes)
            if (s.verify(Base64.decode(sig, Base64.DEFAULT))) bytes else null
        }
    } catch (_: Throwable) { null }

    private fun saveSupport(s: SupportInfo) {
        if (s.phone.isBlank() && s.email.isBlank()) return   // 服务器没下发：保持上次本地缓存
        support = s
        prefs.licSupport = json.encodeToString(SupportInfo.serializer(), s)
    }

    /** support 初值：优先上次缓存，否则用默认值。 */
    var support: SupportInfo by mutableStateOf(
        runCatching { json.decodeFromString<SupportInfo>(prefs.licSupport) }.getOrNull() ?: SupportInfo(),
    ); private set

    /** 登记资料：优先上次缓存，否则为空。 */
    var reg: RegInfo? by mutableStateOf(
        runCatching { json.decodeFromString<RegInfo>(prefs.licReg) }.getOrNull(),
    ); private set

    companion object {
        const val DEFAULT_TRIAL_DAYS = 30   // free trial length in days
    }
}
