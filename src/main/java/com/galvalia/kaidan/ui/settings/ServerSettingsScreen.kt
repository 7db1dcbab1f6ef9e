/*
 * Edits the gateway connection settings. Every field is copied from container.settings into
 * remembered state, and only the Save button writes them back, in one s.save call, before going
 * back. Besides typing, fields can be filled in two ways. Importing a connection file is parsed by
 * parseConnectionFile, checked by validateServerSettings and then tried by runServerTest. Pairing
 * with a code goes through serverSettingsPair, which swaps the client secret for a connection id.
 * Test and pairing calls run on Dispatchers.IO in the screen's coroutine scope. Each reports back
 * as a success flag and message in testResult or pairResult, while the testing and pairing flags
 * mark a call in progress.
 */
package com.galvalia.kaidan.ui.settings

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.tr
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Server connection (admins): demo switch, gateway details, pairing; nothing is kept until Save. */
@Composable
fun ServerSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val s = container.settings
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val demo = remember { mutableStateOf(s.demoMode) }
    val url = remember { mutableStateOf(s.baseUrl) }
    val clientId = remember { mutableStateOf(s.clientId) }
    val secret = remember { mutableStateOf(s.clientSecret) }
    val book = remember { mutableStateOf(s.accountBookId) }
    val user = remember { mutableStateOf(s.loginId) }
    val pass = remember { mutableStateOf(s.loginPassword) }
    val conn = remember { mutableStateOf(s.connectionId) }
    val pairedName = remember { mutableStateOf(s.pairedAs) }
    val books = remember { mutableStateOf(emptyList<Triple<String, String, Boolean>>()) }
    val showSecret = remember { mutableStateOf(false) }
    val showPass = remember { mutableStateOf(false) }
    val pairCode = remember { mutableStateOf("") }
    val pairing = remember { mutableStateOf(false) }
    val pairResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // clear resets the form error and the last test outcome. Child cards receive it, and a
    // successful pairing calls it.
    val clear = { formError.value = null; testResult.value = null }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val m = readConnectionFile(ctx, uri)
        // An empty map stands for an unreadable file, an unparseable one and one with no known
        // keys alike. The message goes into testResult, so it shows where test outcomes appear.
        if (m.isEmpty()) {
            testResult.value = false to tr("不是连接文件", "Not a connection file"); return@rememberLauncherForActivityResult
        }
        // Importing switches demo off. Keys missing from the file leave the current field values
        // as they are.
        demo.value = false
        m["serverurl"]?.let { url.value = it }
        m["clientid"]?.let { clientId.value = it }
        m["clientsecret"]?.let { secret.value = it }
        m["accountbookid"]?.let { book.value = it }
        m["loginid"]?.let { user.value = it }
        m["loginpassword"]?.let { pass.value = it }
        // Validation checks the merged values. A file without loginpassword still passes if the
        // field already held one, and only then is the test started.
        formError.value = validateServerSettings(url.value, clientId.value, book.value, user.value, pass.value)
        if (formError.value == null) {
            runServerTest(scope, testing, testResult, url.value, clientId.value, conn.value, secret.value, book.value, user.value, pass.value)
        }
    }

    SettingsScaffold(tr("服务器连接", "Server Connection"), onBack) {
        SettingsCard { ServerDemoModeContent(demo)(this) }
        SettingsCard {
            ServerSettingsColumnContent(url, clientId, book, user, demo, clear, conn, secret, showSecret, pass, showPass,
                scope, importer, formError, testing, testResult)
            formError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // Pairing is offered only outside demo mode.
        if (!demo.value) SettingsCard {
            ServerSettingsCardContent(ctx, container, scope, url, conn, pairedName, clientId, secret, books, book,
                pairCode, pairing, pairResult, clear)
        }
        // Save writes the demo flag and every gateway field in one call, including fields hidden
        // while demo is on.
        Button(onClick = {
            s.save(demo.value, url.value, clientId.value, secret.value, book.value, user.value, pass.value, conn.value, pairedName.value)
            onBack()
        }, Modifier.fillMaxWidth()) { Text(tr("保存", "Save")) }
    }
}

/** The form error for the gateway fields, or null when they can be tested. The secret may be blank (paired). */
internal fun validateServerSettings(url: String, clientId: String, book: String, user: String, pass: String): String? = when {
    // toHttpUrlOrNull accepts only http and https addresses, so a bare host name without a scheme
    // fails here.
    url.trim().toHttpUrlOrNull() == null -> tr("ServerURL 格式不正确", "ServerURL is not a valid address")
    // The client secret is not required, because pairing empties it.
    clientId.isBlank() || book.isBlank() || user.isBlank() || pass.isBlank() ->
        tr("请填写 ClientID、AccountBookID、LoginID 和 LoginPassword", "Fill in ClientID, AccountBookID, LoginID and LoginPassword")
    else -> null
}

/** Signs in with the typed details and opens the account book; the outcome goes to [testResult]. */
internal fun runServerTest(
    scope: CoroutineScope, testing: MutableState<Boolean>, testResult: MutableState<Pair<Boolean, String>?>,
    url: String, clientId: String, conn: String, secret: String, book: String, user: String, pass: String,
) {
    // testResult is cleared first, so the previous outcome is hidden while the new test runs.
    testing.value = true; testResult.value = null
    scope.launch {
        // On success, the string returned by testSignIn becomes the shown message. Any exception
        // becomes a false result with its message, or a generic text when the message is null.
        testResult.value = withContext(Dispatchers.IO) {
            runCatching { GatewayClient.testSignIn(url, clientId, secret, book, user, pass, conn) }
        }.fold({ true to it }, { false to (it.message ?: tr("连接失败", "Connection failed")) })
        // runCatching keeps an exception from skipping this line, so testing is reset after either
        // outcome.
        testing.value = false
    }
}

/** Pairs this phone with [code]; on success the connection replaces the client secret and the books are offered. */
internal fun serverSettingsPair(
    clear: () -> Unit, scope: CoroutineScope, url: MutableState<String>, pairResult: MutableState<Pair<Boolean, String>?>,
    pairCode: MutableState<String>, pairing: MutableState<Boolean>, container: AppContainer, conn: MutableState<String>,
    clientId: MutableState<String>, secret: MutableState<String>, books: MutableState<List<Triple<String, String, Boolean>>>,
    book: MutableState<String>, pairedName: MutableState<String>, code: String,
) {
    pairing.value = true; pairResult.value = null
    scope.launch {
        runCatching {
            // The phone is identified to the gateway by prefs.deviceId and its model name. orEmpty
            // guards Build.MODEL against null.
            withContext(Dispatchers.IO) { GatewayClient.bind(url.value, code, container.prefs.deviceId, Build.MODEL.orEmpty()) }
        }.onSuccess { r ->
            conn.value = r.connectionId
            // A blank clientId in the reply keeps the one already in the field.
            if (r.clientId.isNotBlank()) clientId.value = r.clientId
            // The secret is emptied because the connection id now takes its place, which is why
            // validation lets the secret be blank.
            secret.value = ""
            // The paired name falls back to r.app when r.company is blank.
            pairedName.value = r.company.ifBlank { r.app }
            books.value = r.books
            // The selected book is kept if the gateway still offers it; otherwise the first
            // offered book is chosen. For example, B2 with offers [B1, B3] becomes B1. With no
            // books offered, the selection stays unchanged.
            if (r.books.none { it.first == book.value }) r.books.firstOrNull()?.let { book.value = it.first }
            pairCode.value = ""
            clear()
            pairResult.value = true to tr("配对成功", "Paired")
        }.onFailure { pairResult.value = false to (it.message ?: tr("配对失败", "Pairing failed")) }
        // pairing is cleared after both success and failure.
        pairing.value = false
    }
}

/** Reads a .txt / .json / .zip connection file into its keys (lower-cased), or an empty map. */
private fun readConnectionFile(ctx: Context, uri: Uri): Map<String, String> =
    runCatching { ctx.contentResolver.openInputStream(uri)!!.use { parseConnectionFile(it.readBytes()) } }.getOrDefault(emptyMap())

/**
 * Zip files are recognised by their leading P and K bytes. Each non-directory entry is parsed in
 * turn, recursively, so nested zips are searched too, and the first entry that yields any known
 * key is returned.
 */
internal fun parseConnectionFile(bytes: ByteArray): Map<String, String> {
    if (bytes.size > 1 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
        ZipInputStream(bytes.inputStream()).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                if (!e.isDirectory) parseConnectionFile(z.readBytes()).takeIf { it.isNotEmpty() }?.let { return it }
            }
        }
        // A zip with no usable entry gives an empty map and is not read as text.
        return emptyMap()
    }
    // A leading byte order mark is stripped, so the first key still matches.
    val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
    // A JSON object is tried first, keeping only primitive values as their content. Any other text
    // falls back to line parsing.
    val pairs = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
        ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.let { k to it.content } }
        ?: text.lines().mapNotNull { l ->
            val i = l.indexOfAny(charArrayOf(':', '='))
            if (i > 0) l.substring(0, i) to l.substring(i + 1) else null
        }
    val keys = setOf("serverurl", "clientid", "clientsecret", "accountbookid", "loginid", "loginpassword")
    // Keys are trimmed and lower-cased, so ServerURL matches serverurl. Unknown keys are dropped,
    // and for a repeated key toMap keeps the last one.
    return pairs.map { (k, v) -> k.trim().lowercase() to v.trim() }.filter { it.first in keys }.toMap()
}
