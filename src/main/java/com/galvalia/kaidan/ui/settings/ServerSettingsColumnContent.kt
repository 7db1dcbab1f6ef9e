/*
 * Renders an editable connection form inside the caller's column, followed by a test button, an
 * import button and the test outcome. All state lives with the caller: each field reads and writes
 * a MutableState that the caller owns, and every edit also calls the caller's clear callback.
 * Turning on demo disables every text field and the test button, but the import button stays
 * usable. Pressing test first stores the validation result in formError. Only when that result is
 * null does it pass the current values, together with testing and testResult, to runServerTest on
 * the given scope.
 */
package com.galvalia.kaidan.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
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

/** Content of the AutoCount Gateway settings card. */
@Composable
internal fun ColumnScope.ServerSettingsColumnContent(
    url: MutableState<String>,
    clientId: MutableState<String>,
    book: MutableState<String>,
    user: MutableState<String>,
    demo: MutableState<Boolean>,
    clear: () -> Unit,
    conn: MutableState<String>,
    secret: MutableState<String>,
    showSecret: MutableState<Boolean>,
    pass: MutableState<String>,
    showPass: MutableState<Boolean>,
    scope: CoroutineScope,
    importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    formError: MutableState<String?>,
    testing: MutableState<Boolean>,
    testResult: MutableState<Pair<Boolean, String>?>,
) {
    Text("AutoCount Gateway", fontWeight = FontWeight.SemiBold)
    // tr picks between the Chinese and the English string, and every piece of user-facing text
    // below uses the same pairing.
    Text(
        tr(
            "App 会用以下资料自己登入取得 Access Token，并在到期前自动更新。资料由 ACME Solutions 提供。",
            "The app signs in with these details to get its access token and renews it automatically. Details are provided by ACME Solutions.",
        ), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Each field stores the new text before it calls clear, so anything clear reads already sees
    // the edited value. The Uri keyboard type only changes the soft keyboard layout and does not
    // check the text.
    OutlinedTextField(
        value = url.value,
        onValueChange = {
            url.value = it; clear()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !demo.value,
        label = { Text("ServerURL") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true,
    )
    OutlinedTextField(
        value = clientId.value,
        onValueChange = {
            clientId.value = it; clear()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !demo.value,
        label = { Text("ClientID") },
        singleLine = true,
    )
    // The secret field leaves the layout whenever conn holds any non-whitespace text. In that case
    // secret keeps its last value and is still passed to the test below.
    if (conn.value.isBlank()) OutlinedTextField(
        value = secret.value,
        onValueChange = {
            secret.value = it; clear()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !demo.value,
        label = { Text("ClientSecret") },
        trailingIcon = {
            IconButton(onClick = { showSecret.value = !showSecret.value }) {
                // The icon shows what a tap would do: VisibilityOff while the text is shown, and
                // Visibility while it is masked. The icon has no content description.
                Icon(
                    if (showSecret.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    null,
                )
            }
        },
        visualTransformation = if (showSecret.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    // The book field is not read by the visibility flags, so it always shows as plain text.
    OutlinedTextField(
        value = book.value,
        onValueChange = {
            book.value = it; clear()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !demo.value,
        label = { Text("AccountBookID") },
        singleLine = true,
    )
    OutlinedTextField(
        value = user.value,
        onValueChange = {
            user.value = it; clear()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !demo.value,
        label = { Text("LoginID") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    // The password uses the same reveal pattern as the secret but has its own showPass flag, so
    // the two fields toggle independently.
    OutlinedTextField(
        value = pass.value,
        onValueChange = {
            pass.value = it; clear()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !demo.value,
        label = { Text("LoginPassword") },
        trailingIcon = {
            IconButton(onClick = { showPass.value = !showPass.value }) {
                Icon(
                    if (showPass.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    null,
                )
            }
        },
        visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The button is disabled while testing is true, so a second press cannot start an
        // overlapping test. It is also disabled in demo mode.
        OutlinedButton(
            onClick = {
                // Validate the form first; the connection test only runs when it passes.
                formError.value =
                    validateServerSettings(url.value, clientId.value, book.value, user.value, pass.value)
                if (formError.value == null) runServerTest(
                    scope,
                    testing,
                    testResult,
                    url.value,
                    clientId.value,
                    conn.value,
                    secret.value,
                    book.value,
                    user.value,
                    pass.value
                )
            },
            enabled = !demo.value && !testing.value,
        ) { Text(if (testing.value) tr("连接测试中…", "Testing connection…") else tr("连接测试", "Test connection")) }
        Spacer(Modifier.width(8.dp))
        OutlinedButton(
            onClick = { importer.launch(arrayOf("*/*")) },
            enabled = !testing.value,
        ) { Text(tr("导入设定档", "Import settings file")) }
    }
    // Shows whatever testResult currently holds; what a null value displays is up to ResultText.
    ResultText(testResult.value)
    // The hint names the same six keys as the field labels above, so a change to one should be
    // matched in the other.
    Text(
        tr(
            "可导入 .txt、.json 或 .zip 连接文件（ServerURL / ClientID / ClientSecret / AccountBookID / LoginID / LoginPassword），导入后会自动测试，确认后按「保存」。",
            "Import a .txt, .json or .zip connection file (ServerURL / ClientID / ClientSecret / AccountBookID / LoginID / LoginPassword). It is tested right away; tap Save to keep it.",
        ), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
