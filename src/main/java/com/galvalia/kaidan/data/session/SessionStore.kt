package com.galvalia.kaidan.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

/**
 * Property delegate keeps one DataStore per process for the "session" file; a second instance on
 * it throws.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Typed wrapper over DataStore for session persistence. Exposes:
 *  - [session]: the current non-null session (or null) as a Flow, with a mirrored cache for
 *    synchronous readers.
 *  - [lastUsername]: sign-in prefill even after logout.
 */
class SessionStore(context: Context) {

    private val store: DataStore<Preferences> = context.applicationContext.sessionDataStore

    /**
     * Only IOException is swallowed. Then the session reads as null and lastUsername reads as "".
     */
    private val prefs: Flow<Preferences> = store.data.catch { e ->
        // read failure → treat as empty
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    /**
     * An empty token string counts as signed out, the same as a missing one. Missing fields fall
     * back to "" and 0L.
     */
    val session: Flow<Session?> = prefs.map { p ->
        p[Keys.TOKEN]?.takeIf { it.isNotEmpty() }?.let { tok ->
            Session(
                token = tok,
                username = p[Keys.USERNAME].orEmpty(),
                displayName = p[Keys.DISPLAY_NAME].orEmpty(),
                refreshToken = p[Keys.REFRESH].orEmpty(),
                expiresAt = p[Keys.EXPIRES_AT] ?: 0L,
            )
        }
    }.onEach { s ->
        // keep the synchronous cache in sync with the persisted flow
        cachedToken = s?.token
        // These cache writes run before distinctUntilChanged, so a token-only change still reaches
        // the cache even though it is not emitted downstream. They run only while something
        // collects the session flow.
        cachedRefreshToken = s?.refreshToken
        cachedExpiresAt = s?.expiresAt ?: 0L
    }.distinctUntilChanged { a, b ->
        a == null == (b == null) && a?.username == b?.username
    }

    val lastUsername: Flow<String> = prefs.map { it[Keys.LAST_USERNAME].orEmpty() }

    /** Synchronous token cache, updated from [session] and from writes. Safe from any thread. */
    @Volatile var cachedToken: String? = null
        private set

    @Volatile var cachedRefreshToken: String? = null
        private set

    @Volatile var cachedExpiresAt: Long = 0L
        private set

    suspend fun save(session: Session) {
        // The caches are set before the write, so synchronous readers see the new tokens at once.
        // If the edit throws, the caches stay ahead of disk.
        cachedToken = session.token
        cachedRefreshToken = session.refreshToken
        cachedExpiresAt = session.expiresAt
        store.edit { e ->
            e[Keys.TOKEN] = session.token
            e[Keys.REFRESH] = session.refreshToken
            e[Keys.EXPIRES_AT] = session.expiresAt
            e[Keys.USERNAME] = session.username
            e[Keys.DISPLAY_NAME] = session.displayName
            // This is written on every save so the name survives clear().
            e[Keys.LAST_USERNAME] = session.username
        }
    }

    /** Rewrites the tokens; an empty [refreshToken] keeps the stored one. */
    @Throws(InterruptedException::class)
    fun updateTokensBlocking(token: String, refreshToken: String, expiresAt: Long) {
        // Update synchronous caches immediately so other readers see new tokens right away.
        cachedToken = token
        // An empty refreshToken leaves both the cached and the stored refresh token unchanged.
        // Expiry is always overwritten.
        if (refreshToken.isNotEmpty()) cachedRefreshToken = refreshToken
        cachedExpiresAt = expiresAt
        // Persist, blocking the calling thread until the write completes.
        runBlocking {
            // This blocks the calling thread until the write is done, so avoid calling it from the
            // main thread.
            store.edit { e ->
                e[Keys.TOKEN] = token
                if (refreshToken.isNotEmpty()) e[Keys.REFRESH] = refreshToken
                e[Keys.EXPIRES_AT] = expiresAt
            }
        }
    }

    suspend fun clear() {
        // Keep LAST_USERNAME so the sign-in form prefills.
        cachedToken = null
        cachedRefreshToken = null
        cachedExpiresAt = 0L
        store.edit { e ->
            e.remove(Keys.TOKEN)
            e.remove(Keys.REFRESH)
            e.remove(Keys.EXPIRES_AT)
            e.remove(Keys.USERNAME)
            e.remove(Keys.DISPLAY_NAME)
        }
    }

    /**
     * These strings are the stored key names. Renaming one orphans data that is already on disk.
     */
    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val EXPIRES_AT = longPreferencesKey("expires_at")
        val USERNAME = stringPreferencesKey("username")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val LAST_USERNAME = stringPreferencesKey("last_username")
    }
}
