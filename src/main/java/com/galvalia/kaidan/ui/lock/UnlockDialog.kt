/*
 * Locks and unlocks the app. lockNow marks the container locked and pins the current Activity.
 * UnlockDialog asks for a numeric PIN, compares it with container.prefs.lockPin and, on a match,
 * clears the flag through prefs.setLocked(false) and unpins. Both go through AppLock.activityOf,
 * so when the context is not an Activity, pinning and unpinning are skipped while the lock state
 * still changes. Closing or cancelling the dialog calls onDone and leaves the app locked.
 */
package com.galvalia.kaidan.ui.lock

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.util.tr

/** Locks the app and pins it to the screen when the context is an Activity. */
fun lockNow(container: AppContainer, ctx: Context) {
    // The lock is set before pinning, so the app counts as locked even when no Activity can be
    // found to pin.
    container.lock()
    AppLock.activityOf(ctx)?.let { AppLock.pin(it) }
}

/** PIN prompt; the right PIN (AppPrefs.lockPin) unlocks and unpins, dismissing keeps the lock. */
@Composable
fun UnlockDialog(container: AppContainer, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // pin and wrong use remember rather than rememberSaveable, so a configuration change starts
    // the entry over.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(tr("输入 PIN 解锁", "Enter the PIN to unlock")) },
        text = {
            Column {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit); wrong = false },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // Shown after a failed try. A failed try also empties the field, so the user types
                // the PIN again from the start.
                if (wrong) Text(tr("PIN 不正确", "Wrong PIN"), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(onClick = {
                if (pin == container.prefs.lockPin) {
                    // Unlocking clears the stored flag through prefs directly, then unpins only if
                    // the context resolves to an Activity.
                    container.prefs.setLocked(false)
                    AppLock.activityOf(ctx)?.let { AppLock.unpin(it) }
                    // onDone runs after the flag is cleared and the screen is unpinned, so the
                    // caller already sees the app unlocked.
                    onDone()
                } else { wrong = true; pin = "" }
            }) { Text(tr("确定", "OK")) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(tr("取消", "Cancel")) } },
    )
}
