package com.galvalia.kaidan.ui.license

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.license.LicenseManager
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns all state. A null resultState means no message; otherwise first is success and
 * second is the text.
 */
@Composable
internal fun ColumnScope.LicenseSectionContent(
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
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr("已经有 PID？（换手机）", "Already have a PID? (new phone)"),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { showPidState.value = !showPidState.value }) {
            PidToggleLabel(showPidState)
        }
    }
    if (showPidState.value) {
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
        // Trimming on every keystroke means spaces can never be typed into the email. Any edit
        // clears the result so an old message doesn't stay up.
        OutlinedTextField(
            value = pidEmailState.value,
            onValueChange = { pidEmailState.value = it.trim(); resultState.value = null },
            label = { Text(trEmail()) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Enabled only while no check is running, the PID has at least 10 characters and emailOk
        // accepts the email, so empty or short input can't be submitted. The old result is cleared
        // before the request starts.
        Button(
            onClick = {
                resultState.value = null
                scope.launch {
                    val ok = licenseManager.activateByPaddle(pidState.value, pidEmailState.value)
                    if (ok) {
                        // The activation mode is saved before the success message is set, so the
                        // message never shows while the mode is still unchanged.
                        container.preferences.setActivationMode(ActivationMode.RUN_TASK)
                        resultState.value = true to tr(
                            "这台手机已可使用；你绑定的旧手机将失效。",
                            "This phone can now use Kaidan. Your previous phone will stop working.",
                        )
                    } else {
                        // A specific error from the license manager takes priority; the generic
                        // not-found text is shown only when lastError is null.
                        resultState.value = false to
                            (licenseManager.lastError
                                ?: tr("PID 不存在或邮箱不匹配。", "PID not found or email does not match."))
                    }
                }
            },
            enabled = !licenseManager.checking && pidState.value.length >= 10 && emailOk(pidEmailState.value),
            modifier = Modifier.fillMaxWidth(),
        ) { SubmitLabel() }
        Text(
            tr(
                "PID 已在旧手机使用时，请先联系我们重置。",
                "If the PID is still on your old phone, ask us to reset it first.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Shown whether or not the PID fields are open.
    TextButton(onClick = { showRecoverState.value = true }) { RecoverLabel() }
}
