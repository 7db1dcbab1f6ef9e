/*
 * Unlocks the device offline by challenge and response: a random 32-byte per-device key is kept in
 * private SharedPreferences, and a 10-digit answer is accepted only if it equals an HMAC over
 * device ID, uppercased user and an 8-digit challenge. requestCode reuses a stored challenge for
 * the same user for up to 24 hours; otherwise newRequestCode issues a fresh one and resets the try
 * counter. verify goes through requestCode, so an expired challenge or one held by another user is
 * replaced before comparing. A correct answer, or the fifth wrong one, replaces the challenge.
 */
package com.galvalia.kaidan.license

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * RSA不使用のオフライン解除（リクエストコード方式・対話1往復）。
 *
 *  1. 事前にこの端末の専用鍵をサーバへ預け、サーバ側のフィンガープリントを保存しておく。
 *  2. 現場ではこの端末が8桁のリクエストコード（=チャレンジ）を表示する。
 *  3. 担当者がサーバ側で HMAC(key, deviceId|ユーザ|チャレンジ) から10桁の応答を計算して伝える。
 *  4. 本端末が一致を確認して解除する。
 *
 * 鍵は端末ごとにランダム生成し、SharedPreferencesに保持する。
 */
class OfflineUnlock(context: Context, private val deviceId: String) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("offline_unlock", Context.MODE_PRIVATE)

    /**
     * Reuses the stored key only if it decodes to exactly 32 bytes; otherwise, including first use
     * or corrupt data, a new random key is saved, which changes fingerprint and clears ready.
     */
    private val key: ByteArray by lazy {
        prefs.getString(K_KEY, null)?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
            ?.takeIf { it.size == 32 } ?: ByteArray(32).also {
                SecureRandom().nextBytes(it)
                prefs.edit().putString(K_KEY, Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
    }

    /** サーバへ預ける本端末の鍵（Base64）。 */
    val keyBase64: String get() = Base64.encodeToString(key, Base64.NO_WRAP)
    /**
     * First 12 hex characters (48 bits) of the key's SHA-256 digest.
     */
    val fingerprint: String get() = MessageDigest.getInstance("SHA-256").digest(key)
        .joinToString("") { "%02x".format(it) }.take(12)

    /** サーバ登録済みフィンガープリントの保存/照合。 */
    val ready: Boolean get() = prefs.getString(K_SERVER_FP, "") == fingerprint
    fun onServerFingerprint(fp: String) { prefs.edit().putString(K_SERVER_FP, fp).apply() }

    /** 現場に表示する8桁のリクエストコード（チャレンジ）。1日・同一ユーザで固定。 */
    fun requestCode(user: String): String {
        val u = user.trim().uppercase()
        val ch = prefs.getString(K_CH, "") ?: ""
        val at = prefs.getLong(K_CH_AT, 0L)
        val owner = prefs.getString(K_CH_USER, "") ?: ""
        // Reused only when it has 8 characters, the same uppercased owner, and is younger than
        // 86,400,000 ms.
        if (ch.length == 8 && owner == u && System.currentTimeMillis() - at < 24 * 3600_000L) return ch
        return newRequestCode(u)
    }

    private fun newRequestCode(u: String): String {
        val r = SecureRandom()
        // Eight independent decimal digits with leading zeros allowed, such as "03917284".
        val ch = (1..8).joinToString("") { r.nextInt(10).toString() }
        // Resetting tries ties the five-attempt limit to each challenge.
        prefs.edit().putString(K_CH, ch).putString(K_CH_USER, u)
            .putLong(K_CH_AT, System.currentTimeMillis()).putInt(K_TRIES, 0).apply()
        return ch
    }

    /** サーバから受け取った応答10桁を検証。 */
    enum class Result { OK, WRONG, NEW_CODE }

    fun verify(user: String, code: String): Result {
        val u = user.trim().uppercase()
        val ch = requestCode(u)
        // Non-digits are dropped, so "12345-67890" still counts as ten digits.
        val given = code.filter { it.isDigit() }
        if (given.length == 10 && MessageDigest.isEqual(
                given.toByteArray(), compute(key, deviceId, u, ch).toByteArray())) {
            newRequestCode(u); return Result.OK          // 1回限り（次回は新コード）
        }
        // Failures 1 to 4 return WRONG, and the fifth returns NEW_CODE.
        val t = prefs.getInt(K_TRIES, 0) + 1
        if (t >= 5) { newRequestCode(u); return Result.NEW_CODE }
        prefs.edit().putInt(K_TRIES, t).apply(); return Result.WRONG
    }

    companion object {
        private const val K_KEY = "key"; private const val K_SERVER_FP = "server_fp"
        private const val K_CH = "ch"; private const val K_CH_AT = "ch_at"; private const val K_CH_USER = "ch_user"
        private const val K_TRIES = "tries"

        /** 解除応答：HMAC-SHA256(key, "CITSPOS-UNLOCK|v1|id|user|challenge") の上位40bitを10桁に。 */
        fun compute(key: ByteArray, deviceId: String, user: String, challenge: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            val msg = "CITSPOS-UNLOCK|v1|$deviceId|${user.uppercase()}|$challenge".toByteArray(Charsets.UTF_8)
            val h = mac.doFinal(msg)
            // Reads the first 5 bytes as a big-endian unsigned number, at most 1,099,511,627,775.
            var n = 0L; for (i in 0 until 5) n = (n shl 8) or (h[i].toLong() and 0xFF)
            // Keeps the last ten decimal digits, and padding restores leading zeros, e.g. 5000000
            // becomes "0005000000".
            return (n % 10_000_000_000L).toString().padStart(10, '0')
        }
    }
}
