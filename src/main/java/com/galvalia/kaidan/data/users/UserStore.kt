/*
 * Keeps the app's user accounts as a JSON list in private shared preferences and mirrors that list
 * in a Compose state, so readers of users see each saved change. Passwords are stored only as a
 * random salt plus a PBKDF2-HMAC-SHA256 hash. Login checks go through a lockout counter shared by
 * all ids, and every write goes through save, which persists first and then updates the state. Ids
 * are trimmed and uppercased before lookup or storage.
 */
package com.galvalia.kaidan.data.users

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** PBKDF2 password hash + lockout. Password field is NEVER stored in plain text. */
class UserStore(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("app_users", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val rnd = SecureRandom()

    /**
     * Holds the list that save last wrote, or the list that load returned at construction.
     */
    private val usersState = mutableStateOf(emptyList<AppUser>())

    val users: List<AppUser> get() = usersState.value
    fun list(): List<AppUser> = users
    private fun setUsers(l: List<AppUser>) {
        usersState.value = l
    }



    /**
     * Must stay below prefs, json and rnd, since Kotlin runs initializers in declaration order and
     * load and newUser use all three.
     */
    init {
        setUsers(load())
    }

    /*** Lockout: 5 failed attempts -> 30 sec blocked. Resets on success. */
    private var fails = 0
    /**
     * Zero means no lockout is active, because any current time is greater than it.
     */
    private var lockedUntil = 0L // epoch ms

    sealed interface LoginCheck {
        data class Ok(val user: AppUser) : LoginCheck
        data object Wrong : LoginCheck
        data class Locked(val seconds: Int) : LoginCheck
    }

    /**
     * A missing, empty or undecodable value gives an empty list, so a fresh store, or one with
     * unreadable data, is replaced by a single default admin who must change the password.
     */
    private fun load(): List<AppUser> {
        val list = runCatching {
            val raw = prefs.getString(K_USERS, "") ?: ""
            json.decodeFromString(ListSerializer(AppUser.serializer()), raw)
        }.getOrNull().orEmpty()
        if (list.isNotEmpty()) return list
        // default admin  -> must change password
        val a = newUser(DEFAULT_ADMIN, "Administrator", DEFAULT_PASSWORD, admin = true)
            .copy(mustChange = true)
        prefs.edit().putString(K_USERS, json.encodeToString(ListSerializer(AppUser.serializer()), listOf(a))).apply()
        return listOf(a)
    }

    private fun save(list: List<AppUser>) {
        prefs.edit().putString(K_USERS, json.encodeToString(ListSerializer(AppUser.serializer()), list)).apply()
        setUsers(list)
    }

    /**
     * The stored id is also compared ignoring case, so a lookup by "admin" finds ADMIN.
     */
    fun find(id: String): AppUser? = users.firstOrNull { it.id.equals(normId(id), ignoreCase = true) }

    /** Whether the user with this id exists and is an admin. */
    fun isAdmin(id: String): Boolean = find(id)?.admin == true

    fun check(id: String, password: String): LoginCheck {
        val now = System.currentTimeMillis()
        // Rounds the remaining time up to whole seconds, so 1500 ms left gives (1500+999)/1000 =
        // 2.
        if (now < lockedUntil) return LoginCheck.Locked(((lockedUntil - now + 999) / 1000).toInt())
        val u = find(id)
        if (u != null && verify(u, password)) {
            fails = 0
            return LoginCheck.Ok(u)
        }
        // Unknown ids count as failures like wrong passwords. The fifth failure resets the count
        // and blocks every id for 30 seconds.
        fails++
        if (fails >= 5) {
            fails = 0
            lockedUntil = now + 30_000L
        }
        return LoginCheck.Wrong
    }

    /**
     * Returns null on success or a short error code. For example, " bob " becomes "BOB", which
     * passes ID_RE.
     */
    fun add(id: String, name: String, password: String, admin: Boolean): String? {
        val n = normId(id)
        if (!ID_RE.matches(n)) return "ID"
        if (find(n) != null) return "EXISTS"
        if (password.length < MIN_LEN) return "SHORT"
        save(users + newUser(n, name.trim(), password, admin))
        return null
    }

    /** admin resets password. mustChange=false -> user is not forced to change on first login. */
    fun setPassword(id: String, password: String, mustChange: Boolean = false): Boolean {
        val u = find(id) ?: return false
        if (password.length < MIN_LEN) return false
        val salt = salt()
        // A fresh salt is drawn, so the new hash differs even if the password is unchanged.
        save(users.map { if (it.id == u.id) it.copy(salt = salt, hash = hash(password, salt), mustChange = mustChange) else it })
        return true
    }

    fun update(id: String, name: String, admin: Boolean): String? {
        val u = find(id) ?: return "NOTFOUND"
        // Refuses to demote the only remaining admin.
        if (u.admin && !admin && users.count { it.admin } <= 1) return "LASTADMIN"
        save(users.map { if (it.id == u.id) it.copy(name = name.trim(), admin = admin) else it })
        return null
    }

    fun delete(id: String): String? {
        val u = find(id) ?: return "NOTFOUND"
        // Refuses to delete the only remaining admin, so at least one admin remains.
        if (u.admin && users.count { it.admin } <= 1) return "LASTADMIN"
        save(users.filterNot { it.id == u.id })
        return null
    }

    /** Checks the password of the user with this id. */
    fun verifyPassword(id: String, password: String): Boolean = find(id)?.let { verify(it, password) } == true
    fun verify(id: String, password: String): Boolean = verifyPassword(id, password)

    private fun newUser(id: String, name: String, password: String, admin: Boolean): AppUser {
        val salt = salt()
        return AppUser(id, name, salt, hash(password, salt), admin, createdAt = System.currentTimeMillis())
    }

    /**
     * 16 random bytes give a 32-character hex string, and the hash uses that string's bytes as the
     * salt.
     */
    private fun salt(): String = ByteArray(16).also { rnd.nextBytes(it) }.toHex()

    private fun hash(password: String, salt: String): String {
        // 20,000 iterations with a 256-bit key yield 32 bytes, which become 64 hex characters.
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), 20_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.toHex()
    }

    /**
     * Compares the hex strings' bytes with MessageDigest.isEqual.
     */
    private fun verify(u: AppUser, password: String): Boolean =
        MessageDigest.isEqual(hash(password, u.salt).toByteArray(), u.hash.toByteArray())

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        private const val K_USERS = "users"
        const val DEFAULT_ADMIN = "ADMIN" // UPPERCASE ID
        const val DEFAULT_PASSWORD = "admin"
        const val MIN_LEN = 4
        /**
         * Checked after normId, so the id must be 2 to 20 characters of uppercase letters, digits,
         * underscore, dot or hyphen.
         */
        val ID_RE = Regex("^[A-Z0-9_.\\-]{2,20}$")
        fun normId(s: String) = s.trim().uppercase()
    }
}
