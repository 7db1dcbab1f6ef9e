/*
 * Runs a password reset for a local login ID inside one Compose dialog, as a small state machine
 * driven by the saveable `step`. The email path calls lm.forgotPassword and then lm.resetPassword
 * in coroutines launched from the composition scope. The support path shows a request code from
 * lm.offline.requestCode and checks the typed code synchronously with lm.offline.verify. Both
 * paths call container.users.setPassword only after their check passes, and then move to step 3.
 * Every field edit clears msg, so a shown error disappears as soon as the user types again, and
 * lm.checking gates the buttons, the spinners and outside dismissal.
 */
package com.galvalia.kaidan.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.users.UserStore
import com.galvalia.kaidan.license.OfflineUnlock
import com.galvalia.kaidan.license.PasswordResult
import com.galvalia.kaidan.ui.theme.Success
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.launch

/**
 * 忘记密码弹窗，两条路径：
 *   A. email 验证码：发送验证码（步骤 1），填验证码和新密码（步骤 2）。
 *   B. 客服解锁码（OfflineUnlock）：把请求码告诉客服，填解锁码和新密码（步骤 4）。
 * 两条路径成功后都到步骤 3。
 */
@Composable
fun ForgotPasswordDialog(container: AppContainer, initialUser: String, onDismiss: () -> Unit) {
    // lm.checking is read in the dismiss handler, in the button enabled flags and in the spinner
    // choice, so all of them follow the same flag.
    val lm = container.license
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so a
    // reply that arrives after the dialog is gone does not write to these state holders.
    val scope = rememberCoroutineScope()

    // Only the values 1, 2 and 4 have their own branches. Step 3 falls into the else branches,
    // which show the success text and a single Close button.
    var step by rememberSaveable { mutableStateOf(1) } // 1 填登录ID，2 填验证码和新密码，3 成功，4 解锁码流程
    // This uses the same normalisation as the field's onValueChange, so the starting value matches
    // what typing would produce. For example, " ab12 " becomes "AB12" before find, forgotPassword
    // or requestCode see it.
    var user by rememberSaveable { mutableStateOf(initialUser.trim().uppercase()) }
    // Holds the address returned in PasswordResult.Sent. It stays empty until a send succeeds and
    // is only shown in the step 2 text.
    var sentTo by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // The passwords and the unlock code use plain remember, so they are lost if the activity is
    // recreated. step, user, code and reqCode use rememberSaveable and survive.
    var pass1 by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // The first value picks the colour: true is shown in Success and false in the error colour.
    // null hides the line. All steps share this one message slot.
    var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // 解锁码流程（step=4）用到的，和 pass1/pass2 共用。
    var reqCode by rememberSaveable { mutableStateOf("") }
    // Holds digits only, at most 10, because of the field's filter. The step 4 button is enabled
    // only when it has exactly 10 digits.
    var ucode by remember { mutableStateOf("") }

    // A back press or an outside tap is ignored while lm.checking is true, so the dialog cannot be
    // closed from outside during a license call.
    AlertDialog(
        onDismissRequest = { if (!lm.checking) onDismiss() },
        title = { Text(tr("忘记密码", "Forgot password")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (step) {
                    1 -> {
                        Text(
                            tr(
                                "输入登录 ID，验证码会发送到这台设备登记授权时的 email。",
                                "Enter your login ID. A code will be sent to the email registered for this device's license.",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Each edit is upper-cased and then trimmed, and it clears msg. This keeps
                        // the ID in the same form that container.users.find receives.
                        OutlinedTextField(
                            value = user,
                            onValueChange = { user = it.uppercase().trim(); msg = null },
                            label = { Text(tr("登录 ID", "Login ID")) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // This does the same local existence check as Send code but makes no
                        // network call. It builds the request code from the ID and jumps straight
                        // to step 4. It clears ucode, pass1 and pass2 so that text typed earlier
                        // does not carry over. A one-letter ID such as "A" keeps the button
                        // disabled.
                        TextButton(onClick = {
                            msg = null
                            if (container.users.find(user) == null) {
                                msg = false to tr("没有这个登录 ID", "This login ID does not exist")
                            } else {
                                // 改走客服解锁码流程。
                                reqCode = lm.offline.requestCode(user)
                                ucode = ""; pass1 = ""; pass2 = ""
                                step = 4
                            }
                        }, enabled = !lm.checking && user.length >= 2) { Text(tr("用客服解锁码", "Use an unlock code from support")) }
                    }
                    // Step 2 is only reached after forgotPassword returns Sent, so sentTo is
                    // already filled here.
                    2 -> {
                        Text(
                            tr(
                                "验证码已发送到 $sentTo（15 分钟内有效，也请看垃圾邮件）。",
                                "A code was sent to $sentTo (valid for 15 minutes; also check spam).",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Non-digits are dropped and the value is cut to six digits. For example,
                        // pasting "12-34 567" gives "123456". The confirm button is enabled only
                        // at exactly six digits.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6); msg = null },
                            label = { Text(tr("验证码", "Verification code")) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = pass1,
                            onValueChange = { pass1 = it; msg = null },
                            label = { Text(tr("新密码", "New password")) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = pass2,
                            onValueChange = { pass2 = it; msg = null },
                            label = { Text(tr("再次输入新密码", "Confirm new password")) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Only code and msg are reset here. sentTo and both password fields keep
                        // their values for the next try.
                        TextButton(onClick = {
                            // 返回第一步重新输入登录 ID。
                            step = 1; code = ""; msg = null
                        }) { Text(tr("重新输入登录ID", "Enter login ID again")) }
                    }
                    4 -> {
                        // This is only a warning. The request code and the unlock fields are still
                        // shown and usable when offline.ready is false.
                        if (!lm.offline.ready) {
                            Text(
                                tr(
                                    "注意：这台手机还没有在联网时打开过新版 App，客服可能无法产生解锁码。",
                                    "Note: this phone has not opened the new app version online yet, so support may not be able to make an unlock code.",
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // The support phone number comes from lm.support and is placed into both
                        // language strings.
                        Text(
                            tr("请联络客服（电话 / WhatsApp ${lm.support.phone}），提供以下资料：", "Call or WhatsApp customer support (${lm.support.phone}) and give them:"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(tr("登录 ID：$user", "Login ID: $user"), style = MaterialTheme.typography.bodySmall)
                                // reqCode is replaced when verify returns NEW_CODE, so this line
                                // always shows the code that support must be given now.
                                Text(tr("请求码：$reqCode", "Request code: $reqCode"), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                            }
                        }
                        // Same filtering as the email code, but up to ten digits. For example,
                        // "12345 67890" becomes "1234567890".
                        OutlinedTextField(
                            value = ucode,
                            onValueChange = { ucode = it.filter(Char::isDigit).take(10); msg = null },
                            label = { Text(tr("客服给的解锁码（10位）", "Unlock code from support (10 digits)")) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = pass1,
                            onValueChange = { pass1 = it; msg = null },
                            label = { Text(tr("新密码", "New password")) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = pass2,
                            onValueChange = { pass2 = it; msg = null },
                            label = { Text(tr("再次输入新密码", "Confirm new password")) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    else -> Text(tr("密码已更改，请用新密码登录。", "Your password has been changed. Please log in with the new password."))
                }
                // This is drawn under whichever step's content is showing, including the step 3
                // success text.
                msg?.let { (ok, m) -> Text(m, color = if (ok) Success else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            when (step) {
                // An unknown ID is rejected locally, so forgotPassword is never called for it.
                // Sent records the address, moves to step 2 and shows a green note. Failure stays
                // on step 1 with the server's message. The label is swapped for a spinner while
                // lm.checking is true.
                1 -> Button(
                    onClick = {
                        msg = null
                        if (container.users.find(user) == null) {
                            msg = false to tr("没有这个登录 ID", "This login ID does not exist")
                        } else {
                            scope.launch {
                                when (val r = lm.forgotPassword(user)) {
                                    is PasswordResult.Sent -> { sentTo = r.sentTo; step = 2; msg = true to tr("已发送，请查收邮箱", "Sent - check your email") }
                                    is PasswordResult.Failure -> msg = false to r.message
                                }
                            }
                        }
                    },
                    enabled = !lm.checking && user.length >= 2,
                ) { if (lm.checking) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(tr("发送验证码", "Send code")) }
                // The checks run in order: length first, then match. A too-short password is
                // reported even when the two fields also differ, and resetPassword runs only when
                // both checks pass.
                2 -> Button(
                    onClick = {
                        msg = null
                        when {
                            pass1.length < UserStore.MIN_LEN -> msg = false to tr("新密码至少 4 位", "The new password needs at least 4 characters")
                            pass1 != pass2 -> msg = false to tr("两次输入的新密码不一样", "The two new passwords do not match")
                            else -> scope.launch {
                                // Success for a reset comes back as PasswordResult.Sent; the new
                                // password is then stored locally and the dialog moves to step 3.
                                // A failure shows r.message and stays on step 2.
                                when (val r = lm.resetPassword(user, code, pass1)) {
                                    is PasswordResult.Sent -> if (container.users.setPassword(user, pass1)) {
                                        // msg is set as well as step, so step 3 shows the success
                                        // text and this green line.
                                        step = 3; msg = true to tr("密码已更改。", "Password changed.")
                                    } else msg = false to tr("操作失败", "Failed")
                                    is PasswordResult.Failure -> msg = false to r.message
                                }
                            }
                        }
                    },
                    enabled = !lm.checking && code.length == 6,
                ) { if (lm.checking) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(tr("改密码", "Change password")) }
                // The offline check runs synchronously on the click, with no coroutine. The
                // button's enabled flag depends only on ucode having 10 digits. The password
                // checks run on click in the same order as step 2.
                4 -> Button(
                    onClick = {
                        msg = null
                        when {
                            pass1.length < UserStore.MIN_LEN -> msg = false to tr("新密码至少 4 位", "The new password needs at least 4 characters")
                            pass1 != pass2 -> msg = false to tr("两次输入的新密码不一样", "The two new passwords do not match")
                            else -> when (lm.offline.verify(user, ucode)) {
                                // On OK the new password is stored locally. msg was cleared at the
                                // start of onClick, so step 3 then shows only the success text.
                                OfflineUnlock.Result.OK -> {
                                    if (container.users.setPassword(user, pass1)) {
                                        step = 3
                                    } else {
                                        msg = false to tr("操作失败", "Failed")
                                    }
                                }
                                OfflineUnlock.Result.NEW_CODE -> {
                                    // 错误次数太多，产生新请求码，用户要再联络客服
                                    reqCode = lm.offline.requestCode(user)
                                    // Clearing ucode empties the field for the new code and
                                    // disables the button until ten digits are typed again. pass1
                                    // and pass2 are kept.
                                    ucode = ""
                                    msg = false to tr("错误太多次，已产生新的请求码，请把新请求码告诉客服。", "Too many wrong codes. A new request code was made - please give it to support.")
                                }
                                // WRONG leaves both reqCode and ucode as they are, so the user can
                                // correct the typed digits.
                                OfflineUnlock.Result.WRONG -> msg = false to tr("解锁码不正确", "Wrong unlock code")
                            }
                        }
                    },
                    enabled = ucode.length == 10,
                ) { Text(tr("更改密码", "Change password")) }
                else -> Button(onClick = onDismiss) { Text(tr("关闭", "Close")) }
            }
        },
        dismissButton = {
            if (step != 3) TextButton(onClick = onDismiss, enabled = !lm.checking) { Text(tr("取消", "Cancel")) }
        },
    )
}
