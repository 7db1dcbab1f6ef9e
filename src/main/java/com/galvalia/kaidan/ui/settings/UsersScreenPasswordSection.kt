/*
 * Renders a password-change form inside a column and validates it on save. The field and message
 * values live in caller-owned MutableState objects, delegated here to local vars so every write
 * goes back to the caller. Editing any field clears the message, and Save sets a success-or-error
 * pair that ResultText shows.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.galvalia.kaidan.data.users.UserStore
import com.galvalia.kaidan.util.tr

// Content of the "change my password" card; the field and message states belong to the caller.
@Composable
internal fun ColumnScope.PasswordSection(
    username: String,
    userStore: UserStore,
    currentPasswordState: MutableState<String>,
    newPasswordState: MutableState<String>,
    repeatPasswordState: MutableState<String>,
    messageState: MutableState<Pair<Boolean, String>?>,
) {
    // Because these are delegated properties, the clearing after a successful change also empties
    // the caller's states.
    var currentPassword by currentPasswordState
    var newPassword by newPasswordState
    var repeatPassword by repeatPasswordState
    var message by messageState

    // Checks run in a fixed order, and the first one that fails sets the message. For example, a
    // wrong current password paired with a too-short new one reports only the wrong current
    // password. setPassword is called only after every earlier check has passed.
    fun changePassword() {
        val okCurrent = userStore.verifyPassword(username, currentPassword)
        message = when {
            !okCurrent ->
                false to tr("目前密码不正确", "The current password is wrong")
            newPassword.length < UserStore.MIN_LEN ->
                false to userErr("SHORT")!!
            newPassword != repeatPassword ->
                false to tr("两次输入的新密码不一样", "The two new passwords do not match")
            newPassword == currentPassword ->
                false to tr("新密码不能和目前密码一样", "The new password must be different")
            userStore.setPassword(username, newPassword) -> {
                // The fields are cleared only when setPassword returns true, so the typed values
                // stay in place after a failure.
                currentPassword = ""; newPassword = ""; repeatPassword = ""
                true to tr("密码已更改", "Password changed")
            }
            else ->
                false to tr("操作失败", "Failed")
        }
    }

    Text(tr("更改我的密码（$username）", "Change my password ($username)"), fontWeight = FontWeight.SemiBold)
    PasswordField(
        currentPassword,
        tr("目前密码", "Current password")
    ) { currentPassword = it; message = null }
    PasswordField(
        newPassword,
        tr("新密码（至少 4 位）", "New password (min 4)")
    ) { newPassword = it; message = null }
    PasswordField(
        repeatPassword,
        tr("再输入一次新密码", "Repeat new password")
    ) { repeatPassword = it; message = null }
    // An empty repeat field still enables Save and then fails the length or match check.
    Button(
        onClick = { changePassword() },
        enabled = currentPassword.isNotEmpty() && newPassword.isNotEmpty(),
    ) { Text(tr("儲存", "Save")) }
    ResultText(message)
    Text(
        tr("忘记密码时，可在登录页点「忘记密码？」，验证码会发到授权登记的 email。",
            "If you forget it, tap \"Forgot password?\" on the login screen - a code is sent to the license's registered email."),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
