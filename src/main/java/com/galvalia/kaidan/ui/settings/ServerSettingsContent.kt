/*
 * Renders the gateway connection section of a settings screen as a Compose form whose fields read
 * and write MutableState holders supplied by the caller, so the caller owns every value and this
 * class only shows and edits them. The demo flag disables all six fields and the Test button. Test
 * first stores the local check's message in formError and starts the server test in the given
 * scope only when that message is null, handing over the testing and testResult holders. The
 * result is then shown under the buttons. Import only launches the supplied document launcher; the
 * chosen Uri goes to whoever registered it.
 */
package com.galvalia.kaidan.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.CoroutineScope

/**
 * The "AutoCount Gateway" connection content of Settings.
 */
internal class ServerSettingsContent(
    private val url: MutableState<String>,
    private val clientId: MutableState<String>,
    private val book: MutableState<String>,
    private val user: MutableState<String>,
    private val demo: MutableState<Boolean>,
    private val clear: () -> Unit,
    private val secret: MutableState<String>,
    private val showSecret: MutableState<Boolean>,
    private val pass: MutableState<String>,
    private val showPass: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val formError: MutableState<String?>,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<Pair<Boolean, String>?>,
) {

    /**
     * An extension on ColumnScope, so each element stacks in the caller's Column; every holder is
     * read through .value during composition, so a change to any of them redraws the form.
     */
    @Composable
    fun ColumnScope.Content() {
        // Section heading, shown in every language without going through tr.
        Text("AutoCount Gateway", fontWeight = FontWeight.SemiBold)
        // Explains the automatic sign-in; tr receives the Chinese wording first and the English
        // second, as in every call here.
        Text(
            tr(
                "App 会用以下资料自己登入取得 Access Token，并在到期前自动更新。资料由 ACME IT 提供。",
                "The app signs in with these details to get its access token and renews it automatically. Details are provided by ACME IT.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Each of the six fields stores the new text first and then calls clear(), so clear runs
        // on every keystroke in any field. The Uri keyboard only changes the soft keyboard layout
        // and validates nothing.
        OutlinedTextField(
            value = url.value,
            onValueChange = { url.value = it; clear() },
            label = { Text("ServerURL") },
            singleLine = true,
            enabled = !demo.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )

        // No keyboard type is set, so the default text keyboard is used.
        OutlinedTextField(
            value = clientId.value,
            onValueChange = { clientId.value = it; clear() },
            label = { Text("ClientID") },
            singleLine = true,
            enabled = !demo.value,
            modifier = Modifier.fillMaxWidth(),
        )

        // The secret is not among the values passed to check(), so an empty secret does not block
        // the Test button's local check.
        OutlinedTextField(
            value = secret.value,
            onValueChange = { secret.value = it; clear() },
            label = { Text("ClientSecret") },
            singleLine = true,
            enabled = !demo.value,
            // Toggles between masked and plain text
            trailingIcon = {
                IconButton(onClick = { showSecret.value = !showSecret.value }) {
                    // The icon shows the action a tap will take: VisibilityOff while the text is
                    // plain, Visibility while it is masked.
                    Icon(
                        if (showSecret.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null,
                    )
                }
            },
            visualTransformation = if (showSecret.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )

        // Plain text field; its value is one of the five that check() validates.
        OutlinedTextField(
            value = book.value,
            onValueChange = { book.value = it; clear() },
            label = { Text("AccountBookID") },
            singleLine = true,
            enabled = !demo.value,
            modifier = Modifier.fillMaxWidth(),
        )

        // The Email keyboard only offers an @ key layout; it does not check the format.
        OutlinedTextField(
            value = user.value,
            onValueChange = { user.value = it; clear() },
            label = { Text("LoginID") },
            singleLine = true,
            enabled = !demo.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )

        // Uses its own showPass flag, so the password and the secret can be unmasked separately.
        OutlinedTextField(
            value = pass.value,
            onValueChange = { pass.value = it; clear() },
            label = { Text("LoginPassword") },
            singleLine = true,
            enabled = !demo.value,
            // Toggles between masked and plain text
            trailingIcon = {
                IconButton(onClick = { showPass.value = !showPass.value }) {
                    // Same icon rule as the secret field, driven by showPass.
                    Icon(
                        if (showPass.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null,
                    )
                }
            },
            visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )

        // Test + Import
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // formError is overwritten on every click, so an old message disappears once the form
            // passes. Disabling the button while testing is true prevents a second test from
            // starting while one is running.
            OutlinedButton(
                onClick = {
                    // Only run the test when the form passes the local check.
                    formError.value = check(url, clientId, book, user, pass)
                    if (formError.value == null) runTest(scope, testing, testResult, url, clientId, secret, book, user, pass)
                },
                enabled = !demo.value && !testing.value,
            ) {
                // During a test the spinner replaces the label; at 16dp with a 2dp stroke it fits
                // inside the button.
                if (testing.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text(tr("Test", "Test"))
            }
            // Fixed 8dp gap between the two buttons.
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = { importer.launch(arrayOf("*/*")) },
                enabled = !testing.value,
            ) { Text(tr("Import", "Import")) }
        }

        // Receives the nullable success and message pair; it stays null until a test has stored a
        // result.
        ResultText(testResult.value)

        // Lists the accepted file kinds and the field names that a connection file carries.
        Text(
            tr(
                "可导入 .txt、.json 或 .zip 连接文件（ServerURL / ClientID / ClientSecret / AccountBookID / LoginID / LoginPassword），导入后会自动测试，确认后按「保存」。",
                "Import a .txt, .json or .zip connection file (ServerURL / ClientID / ClientSecret / AccountBookID / LoginID / LoginPassword). It is tested right away; tap Save to keep it.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** This form's names for [validateServerSettings] and [runServerTest] (it has no pairing, so no connection id). */
private fun check(url: MutableState<String>, clientId: MutableState<String>, book: MutableState<String>, user: MutableState<String>, pass: MutableState<String>) =
    validateServerSettings(url.value, clientId.value, book.value, user.value, pass.value)

/**
 * Unwraps each holder's current value at click time, so the test uses exactly what is typed then.
 * The testing and testResult holders themselves are passed on, so runServerTest can update them.
 * The empty string fills the slot that follows clientId.
 */
private fun runTest(
    scope: CoroutineScope, testing: MutableState<Boolean>, testResult: MutableState<Pair<Boolean, String>?>, url: MutableState<String>,
    clientId: MutableState<String>, secret: MutableState<String>, book: MutableState<String>, user: MutableState<String>, pass: MutableState<String>,
) = runServerTest(scope, testing, testResult, url.value, clientId.value, "", secret.value, book.value, user.value, pass.value)
