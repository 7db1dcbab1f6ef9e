/*
 * Renders the pairing part of a server settings card inside a column. It shows one of two views
 * depending on whether conn holds a non-blank value. All state lives in MutableState holders owned
 * by the caller, and this composable only reads and writes them. Pairing itself is handed to
 * serverSettingsPair, which gets either the typed code or a value read by scanBarcode. The outcome
 * of the last attempt is rendered below both views.
 */
package com.galvalia.kaidan.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.util.scanBarcode
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.CoroutineScope

/**
 * Each books entry is a triple of id, label and online flag. pairResult pairs a success flag with
 * a message, and null means there is nothing to show.
 */
@Composable
internal fun ColumnScope.ServerSettingsCardContent(
    ctx: Context,
    container: AppContainer,
    scope: CoroutineScope,
    url: MutableState<String>,
    conn: MutableState<String>,
    pairedName: MutableState<String>,
    clientId: MutableState<String>,
    secret: MutableState<String>,
    books: MutableState<List<Triple<String, String, Boolean>>>,
    book: MutableState<String>,
    pairCode: MutableState<String>,
    pairing: MutableState<Boolean>,
    pairResult: MutableState<Pair<Boolean, String>?>,
    clear: () -> Unit,
) {
    Text(tr("配对码 (AC Gateway)", "Pairing code (AC Gateway)"), fontWeight = FontWeight.SemiBold)
    // A non-blank conn is the only test for being paired here; a blank conn shows the code entry
    // form instead.
    if (conn.value.isNotBlank()) {
        // The name is appended after a full-width colon only when pairedName is non-blank, so an
        // unnamed pairing shows just the status phrase.
        Text(
            tr("这台手机已配对", "This phone is paired") +
                    (if (pairedName.value.isNotBlank()) "：${pairedName.value}" else ""),
            color = Green,
        )
        Text(
            tr(
                "只需 AutoCount 用户 ID 和密码登入，不用 Client Secret。",
                "Sign in with the AutoCount user ID and password only; no Client Secret.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The chooser appears only when more than one book is listed; with zero or one entry, book
        // is left as it is.
        if (books.value.size > 1) {
            Text(tr("选择账套", "Choose the account book"), style = MaterialTheme.typography.bodySmall)
            // The row and the radio button both set book and call clear, so a tap anywhere on the
            // row selects it. A blank label falls back to the id, and offline books get a suffix.
            books.value.forEach { (id, label, online) ->
                Row(Modifier
                    .fillMaxWidth()
                    .clickable { book.value = id; clear() },
                    verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = book.value == id,
                        onClick = { book.value = id; clear() })
                    Text((if (label.isBlank()) id else label) + (if (online) "" else tr("（离线）", " (offline)")))
                }
            }
        }
        // This resets conn, pairedName, books and pairResult, while clientId, secret, book and
        // pairCode keep their values. Because conn becomes blank, the next recomposition shows the
        // unpaired form.
        TextButton(onClick = {
            conn.value = ""; pairedName.value = ""; books.value = emptyList()
            pairResult.value = null; clear()
        }) { Text(tr("取消配对", "Unpair")) }
    } else {
        Text(
            tr(
                "管理员在 AC Gateway 后台「Devices → Add devices」发出配对码。扫 QR 或输入配对码，只需做一次；之后用 AutoCount 用户 ID 和密码登入。",
                "The administrator issues a code in AC Gateway (Devices → Add devices). Scan " +
                        "the QR or type the code once; after that, sign in with the AutoCount user ID and password."
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Each edit is uppercased, so "ab12" is stored as "AB12". Any earlier result is also
        // cleared, so an old message disappears while the user types.
        OutlinedTextField(
            value = pairCode.value,
            onValueChange = { pairCode.value = it.uppercase(); pairResult.value = null },
            label = { Text(tr("配对码", "Pairing code")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is enabled only when no pairing is in progress and the code is not blank.
            // It passes the current pairCode value as the code.
            Button(
                enabled = !pairing.value && pairCode.value.isNotBlank(),
                onClick = {
                    serverSettingsPair(
                        clear,
                        scope,
                        url,
                        pairResult,
                        pairCode,
                        pairing,
                        container,
                        conn,
                        clientId,
                        secret,
                        books,
                        book,
                        pairedName,
                        pairCode.value
                    )
                }
            ) { Text(if (pairing.value) tr("配对中…", "Pairing…") else tr("配对", "Pair")) }
            Spacer(Modifier.width(8.dp))
            // Scanning is blocked only while a pairing runs. On success the scanned text is used
            // as the code; on failure the message is stored as a false result.
            OutlinedButton(
                enabled = !pairing.value,
                onClick = {
                    scanBarcode(
                        ctx,
                        {
                            // The scanned value goes straight to pairing, and this lambda does not
                            // write it into the text field.
                            serverSettingsPair(
                                clear,
                                scope,
                                url,
                                pairResult,
                                pairCode,
                                pairing,
                                container,
                                conn,
                                clientId,
                                secret,
                                books,
                                book,
                                pairedName,
                                it
                            )
                        },
                        { pairResult.value = false to it })
                }
            ) { Text(tr("扫码", "Scan QR")) }
        }
    }
    // This sits outside the if, so the last result shows in both the paired and unpaired views.
    ResultText(pairResult.value)
}
