/*
 * Renders two parts of the license screen inside a Column: a purchase card that shows either a
 * registration form or a pending-registration summary, and a card for activating this phone with
 * an existing PID and purchase email. Every value lives in MutableState holders owned by the
 * caller, so these composables only read and write them, and each field edit clears resultState so
 * an old outcome message disappears. Registration submits through onRegisterClick, which launches
 * submitRegistration in the caller's CoroutineScope. PID activation calls activateByPaddle and
 * writes a (success, message) pair into resultState. While the manager's checking flag is set,
 * both submit buttons are disabled.
 */
package com.galvalia.kaidan.ui.license

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.license.LicenseManager
import com.galvalia.kaidan.license.RegInfo
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Purchase section: callout, purchase reference, then the registration form or the pending status.
// 购买区：说明、购买凭证，然后是登记表或等待确认状态。
@Composable
internal fun ColumnScope.ActivationCard(
    lm: LicenseManager,
    pending: Boolean,
    reg: RegInfo?,
    editRegState: androidx.compose.runtime.MutableState<Boolean>,
    nameState: androidx.compose.runtime.MutableState<String>,
    companyState: androidx.compose.runtime.MutableState<String>,
    emailState: androidx.compose.runtime.MutableState<String>,
    phoneState: androidx.compose.runtime.MutableState<String>,
    emailOk: (String) -> Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    pidEmailState: androidx.compose.runtime.MutableState<String>,
    recoverEmailState: androidx.compose.runtime.MutableState<String>,
    resultState: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>
) {
    // ---- One-time purchase / 一次性购买 ----
    // Callout + purchase reference. 说明和购买凭证。
    androidx.compose.material3.Text(
        text = com.galvalia.kaidan.util.tr("购买正式版", "Buy the full version"),
        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
    )
    androidx.compose.material3.Text(
        text = com.galvalia.kaidan.util.tr("一次性购买，永久使用，无需续费。", "One-time purchase, lifetime license, no renewal."),
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The purchase reference appears only when it holds non-whitespace text, and it is framed by a
    // divider above and below.
    if (lm.purchaseInfo.isNotBlank()) {
        androidx.compose.material3.HorizontalDivider()
        androidx.compose.material3.Text(
            text = lm.purchaseInfo,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
        )
        androidx.compose.material3.HorizontalDivider()
    }

    // ---- Registration / 登记信息 ----
    // Show the registration form when no registration is pending, OR when editing.
    if (!pending || editRegState.value) {
        // Previous registration was rejected. 上次登记被拒时提示。
        val rejected = reg?.status == "rejected"
        // A null reg gives null for the status, which compares unequal to "rejected", so the
        // warning appears only for an existing registration with exactly that status.
        if (rejected) {
            androidx.compose.material3.Text(
                com.galvalia.kaidan.util.tr(
                    "上次登记未获批准，请联系我们或重新登记。",
                    "Your last registration was not approved. Please contact us or register again."
                ),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.error,
            )
        }
        // Always show the form + button; re-registering after a rejection is allowed.
        // 始终显示登记表+按钮；被拒后可重新登记。
        androidx.compose.material3.Text(
            com.galvalia.kaidan.util.tr("登记资料（* 必填）", "Your details (* required)"),
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        )
        // Each field writes its state and also resets resultState to null, so a success or error
        // message from the last submit vanishes as soon as the user edits anything.
        androidx.compose.material3.OutlinedTextField(
            value = nameState.value, onValueChange = { nameState.value = it; resultState.value = null },
            label = { androidx.compose.material3.Text("* " + com.galvalia.kaidan.util.tr("姓名", "Name")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        androidx.compose.material3.OutlinedTextField(
            value = companyState.value, onValueChange = { companyState.value = it; resultState.value = null },
            label = { androidx.compose.material3.Text("* " + com.galvalia.kaidan.util.tr("公司 / 营业执照（告诉我们贵司统一社会信用代码）", "Company / business license (please tell us your company's unified social credit code)")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // The email is trimmed on every keystroke, so spaces cannot be typed, and emailOk and the
        // submit call always see the trimmed text.
        androidx.compose.material3.OutlinedTextField(
            value = emailState.value, onValueChange = { emailState.value = it.trim(); resultState.value = null },
            label = { androidx.compose.material3.Text("* Email") },
            supportingText = { androidx.compose.material3.Text("e.g. example@outlook.com") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Email),
        )
        // The phone is stored untrimmed, and only the length check below trims it.
        androidx.compose.material3.OutlinedTextField(
            value = phoneState.value, onValueChange = { phoneState.value = it; resultState.value = null },
            label = { androidx.compose.material3.Text("* " + com.galvalia.kaidan.util.tr("微信或电话（可多填）", "WeChat or phone (more is better)")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone),
        )
        // Registration is enabled once name+email+phone are valid; company is optional.
        // 登记只需姓名+邮箱+电话有效；公司可选。
        val canSubmit = !lm.checking && nameState.value.trim().length >= 2 && emailOk(emailState.value) && phoneState.value.trim().length >= 6
        // Name and phone are trimmed before counting. " Li " counts as 2 and passes, "L" fails,
        // "12345" fails and "123456" passes. lm.checking must also be false. The company value is
        // not part of this check.
        androidx.compose.material3.Button(
            onClick = { onRegisterClick(scope, resultState, lm, nameState, companyState, emailState, phoneState, editRegState, pidEmailState, recoverEmailState) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = canSubmit,
        ) {
            // The spinner and spacer are drawn only while a check runs, and the button is disabled
            // then because canSubmit needs !lm.checking.
            if (lm.checking) { androidx.compose.material3.CircularProgressIndicator(strokeWidth = 2.dp, color = androidx.compose.ui.graphics.Color.White, modifier = Modifier.size(18.dp)); androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp)) }
            androidx.compose.material3.Text(com.galvalia.kaidan.util.tr("我已完成付款，提交登记", "I have paid — submit registration"))
        }
        // "Cancel" editing, back to the pending view. 取消修改，回到等待确认。
        if (pending) androidx.compose.material3.TextButton(onClick = { editRegState.value = false }) {
            androidx.compose.material3.Text(com.galvalia.kaidan.util.tr("取消", "Cancel"), color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        // Registration pending approval. 已登记，等待批准。
        // Orange + bold so the waiting state stands out. 橙色加粗，醒目。
        androidx.compose.material3.Text(
            com.galvalia.kaidan.util.tr("已登记，等待确认", "Registration sent - waiting for approval"),
            color = Orange, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        )
        // This branch runs only when pending is true and the user is not editing, and it requires
        // reg to be non-null here, because `!!` throws a NullPointerException on null.
        val r = reg!!
        androidx.compose.material3.Text(
            r.name + (if (r.company.isNotBlank()) " · " + r.company else "") + "\n" + r.email + " · " + r.phone,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
        )
        // What happens next. 后续步骤提示。
        androidx.compose.material3.Text(
            com.galvalia.kaidan.util.tr(
                "付款后我们会批准，PID 会发送到你的 email。批准后点「刷新授权状态」即可成为正式版。",
                "After payment we approve your registration and email you the PID. Then tap Refresh Status to get the full version."
            ),
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Setting editRegState to true makes the top condition true, so the form reappears with
        // whatever the four field states currently hold, and a Cancel button appears because
        // pending is still true.
        androidx.compose.material3.TextButton(onClick = { editRegState.value = true }) {
            androidx.compose.material3.Text(com.galvalia.kaidan.util.tr("修改登记资料", "Edit registration details"))
        }
    }
}

// Clears the previous result and submits the registration in the background. 清除上次结果并在后台提交登记。
private fun onRegisterClick(
    scope: kotlinx.coroutines.CoroutineScope,
    resultState: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    lm: LicenseManager,
    nameState: androidx.compose.runtime.MutableState<String>,
    companyState: androidx.compose.runtime.MutableState<String>,
    emailState: androidx.compose.runtime.MutableState<String>,
    phoneState: androidx.compose.runtime.MutableState<String>,
    editRegState: androidx.compose.runtime.MutableState<Boolean>,
    pidEmailState: androidx.compose.runtime.MutableState<String>,
    recoverEmailState: androidx.compose.runtime.MutableState<String>
) {
    // The result is cleared right away, on the click, rather than after the background call
    // finishes, so the old message does not stay on screen during the request.
    resultState.value = null
    // The work runs in the caller's scope, so cancelling that scope also cancels an unfinished
    // submission.
    scope.launch {
        // All the state holders are passed through so submitRegistration can read the entered
        // details and write the result and editing flags itself.
        submitRegistration(lm, nameState, companyState, emailState, phoneState, resultState, editRegState, pidEmailState, recoverEmailState)
    }
}

/**
 * A header row with a show/hide toggle sits above the PID form, which is visible only while
 * showPidState is true. The form holds the PID field, the purchase-email field, an Activate button
 * and a reset hint. The "recover" button below it is always shown.
 */
@Composable
internal fun ColumnScope.ManualCard(
    pidState: MutableState<String>,
    pidEmailState: MutableState<String>,
    licenseManager: LicenseManager,
    emailOk: (String) -> Boolean,
    scope: CoroutineScope,
    container: AppContainer,
    showRecoverState: MutableState<Boolean>,
    showPidState: MutableState<Boolean>,
    resultState: MutableState<Pair<Boolean, String>?>,
) {
    // weight(1f) lets the title take all the spare width, which pushes the toggle button to the
    // row's end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr("已经有 PID？（换手机）", "Already have a PID? (new phone)"),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // This flips the expanded flag. PidToggleLabel reads the same state, so the label switches
        // between "Hide" and "Enter PID".
        TextButton(onClick = { showPidState.value = !showPidState.value }) {
            PidToggleLabel(showPidState)
        }
    }
    if (showPidState.value) {
        // For example, typing "ab 12-cd!" becomes "AB 12-CD!", and filtering leaves "AB12-CD".
        // isLetterOrDigit is Unicode-aware, so non-ASCII letters and digits are kept too.
        OutlinedTextField(
            value = pidState.value,
            onValueChange = {
                // Upper-case, keep only letters, digits and dashes, at most 40 chars
                pidState.value = it.uppercase().filter { ch -> ch.isLetterOrDigit() || ch == '-' }.take(40)
                resultState.value = null
            },
            label = { Text("PID") },
            placeholder = { Text("XXXX-XXXX") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The purchase email is trimmed as it is typed, the same way as the registration email.
        OutlinedTextField(
            value = pidEmailState.value,
            onValueChange = { pidEmailState.value = it.trim(); resultState.value = null },
            label = { Text(trEmail()) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The PID must be at least 10 characters after filtering. "ABCD-EFGH" has 9, so the button
        // stays disabled, while "ABCD-EFGH1" has 10 and enables it. The email must also pass
        // emailOk, and no check may be running.
        Button(
            onClick = {
                resultState.value = null
                scope.launch {
                    // activateByPaddle is called inside the launched coroutine and returns whether
                    // activation succeeded. The entered PID and email are passed as they are.
                    val ok = licenseManager.activateByPaddle(pidState.value, pidEmailState.value)
                    if (ok) {
                        resultState.value = true to tr(
                            "这台手机已可使用；你绑定的旧手机将失效。",
                            "This phone can now use Kaidan. Your previous phone will stop working.",
                        )
                    } else {
                        // After a failed call, the manager's lastError is preferred. The generic
                        // "PID not found" text is used only when lastError is null.
                        resultState.value = false to
                            (licenseManager.lastError
                                ?: tr("PID 不存在或邮箱不匹配。", "PID not found or email does not match."))
                    }
                }
            },
            enabled = !licenseManager.checking && pidState.value.length >= 10 && emailOk(pidEmailState.value),
            modifier = Modifier.fillMaxWidth(),
        ) { SubmitLabel() }
        // This hint is part of the expanded form, so it is hidden together with the PID fields.
        Text(
            tr(
                "PID 已在旧手机使用时，请先联系我们重置。",
                "If the PID is still on your old phone, ask us to reset it first.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // This only sets showRecoverState to true and never resets it. Showing and hiding whatever it
    // controls is left to the caller.
    TextButton(onClick = { showRecoverState.value = true }) { RecoverLabel() }
}

/**
 * Shows "Hide" while the PID form is expanded and "Enter PID" while it is collapsed.
 */
@Composable
private fun PidToggleLabel(showPidState: MutableState<Boolean>) =
    Text(if (showPidState.value) tr("收起", "Hide") else tr("输入 PID", "Enter PID"))

/**
 * Supplies the label text for the PID card's email field.
 */
private fun trEmail(): String = tr("购买时的 Email", "Email used for the purchase")

/**
 * Supplies the Activate button's content text.
 */
@Composable
private fun SubmitLabel() = Text(tr("激活", "Activate"))
