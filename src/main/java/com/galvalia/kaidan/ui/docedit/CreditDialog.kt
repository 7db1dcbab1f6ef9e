/*
 * Shows the credit-control prompt held by DocEditViewModel as a modal dialog and sends every
 * button back to the view model. The prompt's kind picks the confirm action, the title and whether
 * admin fields appear. Those fields and their error message live in local remembered state until
 * the view model's approval call returns.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.util.tr

/**
 * Customer credit-control gate, shown while the view model holds a credit prompt.
 * The prompt kind selects the dialog:
 *  - 0 (warning): a reminder, with "Continue" / "Back".
 *  - 2 (admin password): the admin user + password must be entered and approved by the view
 *    model; a rejected approval shows its error message in the dialog.
 *  - 1 (blocked): no admin override — the only way out is to collect payment or change the
 *    setting in AutoCount — so the dialog offers just "OK" (close).
 */
@Composable
fun CreditDialog(vm: DocEditViewModel) {
    // With no prompt nothing is composed, so the dialog leaves the screen once creditPrompt turns
    // null, and the remembered fields below leave composition with it.
    val prompt = vm.creditPrompt ?: return
    // Typed user and password survive recomposition while the same prompt stays up. A later prompt
    // starts empty, because these slots were dropped while nothing was composed.
    var id by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    // A null value shows no message; editing either field resets it to null.
    var err by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { vm.creditCancel() },
        confirmButton = {
            when (prompt.kind) {
                // Kind 1 and any kind other than 0 or 2 fall to the else branch, which only
                // cancels.
                0 -> TextButton(onClick = { vm.creditContinue() }) { Text(tr("继续", "Continue")) }
                // Whatever creditApprove returns becomes the error text, so a null result shows
                // nothing and a string appears under the password field.
                2 -> TextButton(onClick = { err = vm.creditApprove(id, pw) }) { Text(tr("批准并保存", "Approve & save")) }
                else -> TextButton(onClick = { vm.creditCancel() }) { Text(tr("好", "OK")) }
            }
        },
        // Blocked has a single "OK" — no separate Back.
        dismissButton = if (prompt.kind == 1) null
            else ({ TextButton(onClick = { vm.creditCancel() }) { Text(tr("返回", "Back")) } }),
        title = {
            Text(
                when (prompt.kind) {
                    // The else branch below covers kind 0 and any unlisted kind.
                    1 -> tr("信用控制：不能开单", "Credit control: blocked")
                    2 -> tr("信用控制：需要管理员密码", "Credit control: admin password needed")
                    else -> tr("信用控制：注意", "Credit control: warning")
                },
            )
        },
        text = {
            Column {
                // The check's text is shown for every kind.
                Text(prompt.check.text())
                if (prompt.kind == 1) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        tr("请先收款，或在 AutoCount 调整这个客户的信用控制。", "Collect payment first, or change this customer's credit control in AutoCount."),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (prompt.kind == 2) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = id,
                        onValueChange = { id = it; err = null },
                        label = { Text(tr("管理员账号", "Admin user")) },
                        singleLine = true,
                    )
                    // Masking plus the password keyboard type keeps the password hidden on screen.
                    OutlinedTextField(
                        value = pw,
                        onValueChange = { pw = it; err = null },
                        label = { Text(tr("密码", "Password")) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    // The error is shown only in the admin-password layout, the only one where
                    // approval can set it.
                    err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
    )
}
