/*
 * Holds the server connection settings as Compose state, loaded once from the private "server"
 * preferences, with the client secret, login password and connection id passed through
 * SecretBox.dec on load and SecretBox.enc on save. All setters are private, so save is the only
 * writer: it updates the state fields first and then the preferences. Derived values such as
 * paired, isConfigured, fingerprint and host are recomputed from the current state on each read.
 */
package com.galvalia.kaidan.data.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Server connection details, stored in private app preferences. */
class ServerSettings(context: Context) {

    /**
     * The application context is used so the stored reference does not hold on to whatever context
     * was passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("server", Context.MODE_PRIVATE)

    /**
     * Demo mode is on when nothing has been stored yet.
     */
    var demoMode by mutableStateOf(prefs.getBoolean(K_DEMO, true))
        private set

    var baseUrl by mutableStateOf(prefs.getString(K_URL, null) ?: "https://server.example/")
        private set

    var clientId by mutableStateOf(prefs.getString(K_ID, null) ?: "YOUR_CLIENT_ID")
        private set

    var clientSecret by mutableStateOf(SecretBox.dec(prefs.getString(K_SECRET, null) ?: ""))
        private set

    var accountBookId by mutableStateOf(
        prefs.getString(K_BOOK, null) ?: "00000000-0000-0000-0000-000000000000"
    )
        private set

    var loginId by mutableStateOf(prefs.getString(K_USER, null) ?: "")
        private set

    var loginPassword by mutableStateOf(SecretBox.dec(prefs.getString(K_PASS, null) ?: ""))
        private set

    var connectionId by mutableStateOf(SecretBox.dec(prefs.getString(K_CONN, null) ?: ""))
        private set

    var pairedAs by mutableStateOf(prefs.getString(K_PAIRED, null) ?: "")
        private set

    /**
     * Only connectionId is checked; pairedAs may be blank while paired is true.
     */
    val paired: Boolean get() = connectionId.isNotBlank()

    val tokenMode: Boolean get() = false

    /**
     * Neither clientSecret nor demoMode counts toward being configured.
     */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && clientId.isNotBlank() && accountBookId.isNotBlank() &&
            loginId.isNotBlank() && loginPassword.isNotBlank()

    /** A fingerprint of the connection settings, with secrets reduced to their hash codes. */
    val fingerprint: String
        get() = listOf(
            baseUrl, clientId, clientSecret.hashCode().toString(),
            accountBookId, loginId, loginPassword.hashCode().toString(),
            connectionId.hashCode().toString()
        ).joinToString("|")

    val host: String get() = baseUrl.substringAfter("://").substringBefore("/")

    /**
     * Connection and pairedName default to the current values, so a save that leaves them out
     * keeps the existing pairing.
     */
    fun save(
        demo: Boolean,
        url: String,
        id: String,
        secret: String,
        book: String,
        user: String,
        password: String,
        connection: String = connectionId,
        pairedName: String = pairedAs,
    ) {
        connectionId = connection.trim()
        pairedAs = pairedName
        demoMode = demo
        baseUrl = url.trim(); clientId = id.trim(); clientSecret = secret.trim()
        // Unlike the other fields, the password is stored untrimmed.
        accountBookId = book.trim(); loginId = user.trim(); loginPassword = password
        // The apply call writes in the background, after the state fields already hold the new
        // values.
        prefs.edit()
            .putBoolean(K_DEMO, demoMode).putString(K_URL, baseUrl)
            .putString(K_ID, clientId).putString(K_SECRET, SecretBox.enc(clientSecret))
            .putString(K_BOOK, accountBookId).putString(K_USER, loginId)
            .putString(K_PASS, SecretBox.enc(loginPassword))
            .putString(K_CONN, SecretBox.enc(connectionId))
            .putString(K_PAIRED, pairedAs)
            .remove(K_TOKEN).apply()
    }

    private companion object {
        const val K_DEMO = "demo"
        const val K_URL = "base_url"
        const val K_ID = "client_id"
        const val K_SECRET = "client_secret"
        const val K_BOOK = "account_book_id"
        const val K_USER = "login_id"
        const val K_PASS = "login_password"
        const val K_CONN = "connection_id"
        const val K_PAIRED = "paired_as"
        /**
         * This key is never written here; every save removes it.
         */
        const val K_TOKEN = "access_token"
    }
}
