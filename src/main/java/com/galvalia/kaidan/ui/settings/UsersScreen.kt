/*
 * Shows a settings screen where any signed-in user can change their own password and an
 * administrator can also list, add, reset and delete users, all through the store held in
 * `container.users`. Every form field, message and dialog target lives in a `remember`ed
 * `mutableStateOf`, so editing one recomposes the screen. Choosing a row's action stores that user
 * in `resetUser` or `deleteUser`, which opens the matching dialog until it is set back to null.
 * Store results come back as Booleans or error codes, and `userErr` turns the codes into the text
 * shown under each card.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.users.AppUser
import com.galvalia.kaidan.data.users.UserStore
import com.galvalia.kaidan.util.tr

/** Map the user store's error codes to local strings. */
internal fun userErr(code: String?): String? = when (code) {
    // A null code means success and yields null; any code not listed here falls through to the
    // generic failure text, so callers that pass a known non-null code can rely on `!!`.
    null -> null
    "ID" -> tr(
        "登录 ID 只能用 2-20 个英文字母、数字、. _ -",
        "Login ID: 2-20 letters, digits, . _ -",
    )
    "SHORT" -> tr("密码至少 4 位", "Password needs at least 4 characters")
    "LASTADMIN" -> tr("至少要保留一个管理员", "At least one administrator must remain")
    "EXISTS" -> tr("这个登录 ID 已经存在", "This login ID already exists")
    else -> tr("操作失败", "Failed")
}

/**
 * User management: the current user's password (any user) and a user
 * list (admins only: add / reset password / delete). Passwords stay in
 * the local user store on this device.
 */
@Composable
fun UsersScreen(container: AppContainer, username: String, onBack: () -> Unit) {
    // If `username` is not found, `me` is null: `isAdmin` is false, the admin cards stay hidden,
    // and comparisons with `me?.id` never match a row.
    val users = container.users
    val me = users.find(username)
    val isAdmin = me?.admin == true

    // Each message is a pair of a success flag, which picks green or the error color, and its
    // text; null hides the message.
    val curPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val newPwd2 = remember { mutableStateOf("") }
    val pwdMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Add-user form state, cleared only after a successful add.
    val newId = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val addPwd = remember { mutableStateOf("") }
    val addAdmin = remember { mutableStateOf(false) }
    val addMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // A non-null value opens the matching dialog for that user; every close path sets it back to
    // null. Both dialogs report into `listMsg`, so it always shows the latest list action.
    val resetUser = remember { mutableStateOf<AppUser?>(null) }
    val deleteUser = remember { mutableStateOf<AppUser?>(null) }
    val listMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    resetUser.value?.let { acc ->
        // Fresh input for every user whose password is reset
        val resetPwd = remember(acc.id) { mutableStateOf("") }
        // Confirm is enabled only once the input reaches `UserStore.MIN_LEN`. The third argument
        // to `setPassword` is true exactly when the chosen account is not the signed-in one; the
        // own-password form passes false.
        AlertDialog(
            onDismissRequest = { resetUser.value = null },
            confirmButton = {
                Button(
                    enabled = resetPwd.value.length >= UserStore.MIN_LEN,
                    onClick = {
                        val ok = users.setPassword(
                            acc.id,
                            resetPwd.value,
                            acc.id != me?.id,
                        )
                        listMsg.value = if (ok) {
                            true to tr(
                                "${acc.id} 的密码已重设",
                                "Password of ${acc.id} has been reset",
                            )
                        } else {
                            // Any false result from `setPassword` is shown with the "SHORT" text;
                            // `userErr` maps that code to non-null, so `!!` holds.
                            false to userErr("SHORT")!!
                        }
                        resetUser.value = null
                    },
                ) { Text(tr("确认", "OK")) }
            },
            dismissButton = {
                TextButton(onClick = { resetUser.value = null }) { Text(tr("取消", "Cancel")) }
            },
            title = {
                Text(
                    tr(
                        "重设 ${acc.id} 的密码",
                        "Reset password of ${acc.id}",
                    ),
                )
            },
            text = {
                PasswordField(
                    resetPwd.value,
                    tr("新密码（至少 4 位）", "New password (min 4)"),
                ) { resetPwd.value = it }
            },
        )
    }
    // `delete` returns null on success or an error code such as "LASTADMIN", which `userErr` turns
    // into text.
    deleteUser.value?.let { acc ->
        AlertDialog(
            onDismissRequest = { deleteUser.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val e = users.delete(acc.id)
                        listMsg.value = if (e == null) {
                            true to tr("已删除 ${acc.id}", "${acc.id} deleted")
                        } else {
                            // `e` is non-null in this branch, and `userErr` returns non-null for
                            // every non-null code, so `!!` holds.
                            false to userErr(e)!!
                        }
                        deleteUser.value = null
                    },
                ) { Text(tr("删除", "Delete")) }
            },
            dismissButton = {
                TextButton(onClick = { deleteUser.value = null }) { Text(tr("取消", "Cancel")) }
            },
            title = {
                Text(
                    tr(
                        "删除登录 ID ${acc.id}？",
                        "Delete login ID ${acc.id}?",
                    ),
                )
            },
            text = {
                Text(
                    tr(
                        "该账户将无法登录。",
                        "This account will no longer be able to sign in.",
                    ),
                )
            },
        )
    }

    SettingsScaffold(tr("用户与密码", "Users & Password"), onBack) {
        // The warning is shown only while the signed-in user is still flagged `mustChange`.
        if (me?.mustChange == true) {
            Text(
                tr(
                    "你还在使用默认密码，请立即更改。",
                    "You are still using the default password. Please change it now.",
                ),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
            )
        }

        SettingsCard {
            Text(tr("修改你的密码（当前：$username）", "Change your password (current: $username)"))
            PasswordField(curPwd.value, tr("当前密码", "Current password")) {
                curPwd.value = it
            }
            PasswordField(newPwd.value, tr("新密码（至少 4 位）", "New password (min 4)")) {
                newPwd.value = it
            }
            PasswordField(newPwd2.value, tr("确认新密码", "Confirm new password")) {
                newPwd2.value = it
            }
            pwdMsg.value?.let { (ok, t) ->
                Text(t, color = if (ok) Color(0xFF1E8449) else MaterialTheme.colorScheme.error)
            }
            // The button stays disabled unless the current password is non-empty, the new one
            // reaches `MIN_LEN` and both new entries match; for example, "abcd" against "abce"
            // keeps it disabled.
            Button(
                enabled = curPwd.value.isNotEmpty() &&
                    newPwd.value.length >= UserStore.MIN_LEN && newPwd.value == newPwd2.value,
                onClick = {
                    val ok = users.verify(username, curPwd.value)
                    pwdMsg.value = when {
                        // The checks run in order: a wrong current password is reported before any
                        // mismatch, and `setPassword` is reached only after both checks pass.
                        !ok -> false to tr(
                            "当前密码错误",
                            "Current password is incorrect",
                        )
                        newPwd.value != newPwd2.value -> false to tr(
                            "两次输入的新密码不一致",
                            "New passwords do not match",
                        )
                        !users.setPassword(username, newPwd.value, false) ->
                            false to userErr("SHORT")!!
                        else -> {
                            // Fields are cleared only on success; after a failure they keep their
                            // input so the user can correct it.
                            curPwd.value = ""
                            newPwd.value = ""
                            newPwd2.value = ""
                            true to tr("密码已更新", "Password updated")
                        }
                    }
                },
            ) { Text(tr("更新密码", "Update password")) }
        }

        // The list and add cards are composed only for administrators.
        if (isAdmin) {
            SettingsCard {
                Text(tr("用户列表", "Users"))
                // `list()` runs again each time this content recomposes, for example after
                // `listMsg` or `addMsg` changes, so the rows reflect adds and deletes.
                users.list().forEach { acc ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight gives the text column the width the two buttons leave over,
                        // which keeps the buttons at the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            // The signed-in user's own row gets the "(you)" suffix.
                            Text(
                                acc.id + if (acc.id == me?.id) tr("  (你)", "  (you)") else "",
                                fontWeight = FontWeight.Bold,
                            )
                            // The second line shows the role, plus a note when that user must
                            // still change the default password.
                            Text(
                                (if (acc.admin) tr("管理员", "admin") else tr("用户", "user")) +
                                    if (acc.mustChange) tr(" · 需改默认密码", " · must change default password") else "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Reset is offered on every row, including the signed-in user's own.
                        TextButton(onClick = { resetUser.value = acc }) {
                            Text(tr("重设密码", "Reset pwd"))
                        }
                        // The signed-in user cannot delete their own row; the store can still
                        // refuse other deletions with an error code.
                        TextButton(
                            enabled = acc.id != me?.id,
                            onClick = { deleteUser.value = acc },
                        ) { Text(tr("删除", "Delete")) }
                    }
                }
                listMsg.value?.let { (ok, t) ->
                    Text(t, color = if (ok) Color(0xFF1E8449) else MaterialTheme.colorScheme.error)
                }
            }

            SettingsCard {
                Text(tr("新增用户", "New user"))
                OutlinedTextField(
                    value = newId.value,
                    onValueChange = { newId.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("登录 ID（2-20 位，可带 .-_）", "Login ID (2-20, may include . - _)")) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("姓名", "Name")) },
                    singleLine = true,
                )
                PasswordField(addPwd.value, tr("初始密码（至少 4 位）", "Initial password (min 4)")) {
                    addPwd.value = it
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = addAdmin.value, onCheckedChange = { addAdmin.value = it })
                    Text(tr("设为管理员", "Make administrator"))
                }
                addMsg.value?.let { (ok, t) ->
                    Text(t, color = if (ok) Color(0xFF1E8449) else MaterialTheme.colorScheme.error)
                }
                // This check only requires a non-empty ID and password. Format and length rules
                // are left to `users.add`, so a one-letter ID is accepted here, and any refusal
                // comes back as a code shown through `userErr`.
                Button(
                    enabled = newId.value.isNotEmpty() && addPwd.value.isNotEmpty(),
                    onClick = {
                        val e = users.add(newId.value, newName.value, addPwd.value, addAdmin.value)
                        if (e == null) {
                            // The message shows the ID with surrounding spaces trimmed.
                            addMsg.value = true to tr(
                                "已添加 ${newId.value.trim()}",
                                "${newId.value.trim()} added",
                            )
                            // On success the form resets completely, including unchecking the
                            // administrator box.
                            newId.value = ""
                            newName.value = ""
                            addPwd.value = ""
                            addAdmin.value = false
                        } else {
                            // `e` is non-null here, so `userErr` returns text and `!!` holds.
                            addMsg.value = false to userErr(e)!!
                        }
                    },
                ) { Text(tr("添加用户", "Add user")) }
            }
        }

        Text(
            tr(
                "登录 ID 和密码只保存在这台设备上（密码经过加密）。",
                "Login IDs and passwords are kept only on this device (passwords are encrypted).",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A single-line field that masks its input and asks for a password keyboard; the own-password
 * form, the reset dialog and the add form all use it.
 */
@Composable
internal fun PasswordField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
