/*
 * Builds the license screen, which checks the license once when it opens and then shows status,
 * hardware info, activation and manual PID cards, support links and a refresh button, all inside a
 * scrolling column capped at 640dp. Form fields are seeded from the stored registration and kept
 * with rememberSaveable. The check result, the recover-dialog flag and some email holders are
 * passed down as MutableState objects, so child cards write the same values this screen reads. A
 * recover dialog sits above the Scaffold and sends email, name and phone to the license manager.
 * Back navigation and the two activation cards depend on the lock flag and on the license status.
 */
package com.galvalia.kaidan.ui.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.license.LicStatus
import com.galvalia.kaidan.license.LicenseState
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.ui.common.LangSwitch
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.launch

/**
 * Green marks success messages and the full-version status; Orange marks the trial status.
 */
private val Green = Color(0xFF2E7D32)
internal val Orange = Color(0xFFA15C00)

/**
 * 授权页：
 *   1) 状态
 *   2) 硬件信息
 *   3) 「下一步」激活卡
 *   4) PID 手动绑定（默认折叠）
 *   5) 技术支持
 *
 * 锁定时不提供返回。
 */
@Composable
fun LicenseScreen(
    container: AppContainer,
    locked: Boolean,
    onBack: (() -> Unit)? = null,
) {
    // lm is the one source for state, registration, support data and the checking flag; st and reg
    // are read on each composition.
    val lm = container.license
    val st = lm.state
    val reg = lm.reg
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // 注册表单
    val name = rememberSaveable { mutableStateOf(reg?.name ?: "") }
    // These fields take their first value from reg, or an empty string when reg is null, only when
    // the state is first created; later changes to reg do not overwrite what the user has typed.
    val company = rememberSaveable { mutableStateOf(reg?.company ?: "") }
    val email = rememberSaveable { mutableStateOf(reg?.email ?: "") }
    val phone = rememberSaveable { mutableStateOf(reg?.phone ?: "") }
    // Passed to ActivationCard as a holder; it starts false on each fresh entry.
    val editReg = rememberSaveable { mutableStateOf(false) }
    // 手动 PID 绑定（默认折叠）
    val showPid = rememberSaveable { mutableStateOf(false) }
    // The PID starts empty and is never prefilled, unlike pidEmail, which takes the registered
    // email.
    val pid = rememberSaveable { mutableStateOf("") }
    val pidEmail = rememberSaveable { mutableStateOf(reg?.email ?: "") }
    // 每次「检查一下」的结果：空 = 安静态（无标签/无说明）；非空(ok,msg)才显示，点击检查立刻清空。
    val resultState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Held with remember, not rememberSaveable, so the message is lost when the activity is
    // recreated; ActivationCard, ManualCard and LicenseCheckAction receive resultState and write
    // the value shown below the cards.
    var result by resultState
    // Passed to HardwareIdSection.
    val copied = remember { mutableStateOf(false) }
    // 找回许可证：弹窗输入邮箱/姓名/电话 → 显示结果。
    val showRecoverState = rememberSaveable { mutableStateOf(false) }
    // Kept as a holder so ManualCard can open the recover dialog by setting it to true.
    var showRecover by showRecoverState
    // The holder is also handed to ActivationCard, so both places read and write one email value.
    val recoverEmailState = rememberSaveable { mutableStateOf(reg?.email ?: "") }
    var recoverEmail by recoverEmailState
    var recoverName by rememberSaveable { mutableStateOf(reg?.name ?: "") }
    var recoverPhone by rememberSaveable { mutableStateOf(reg?.phone ?: "") }
    // Uses remember only, so a recover message does not survive recreation, but the dialog flag
    // and its fields do.
    var recoverResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val showHw = rememberSaveable { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Remembered per context. runCatching swallows any exception from startActivity, such as when
    // no app can open the URL, so a failed link does nothing. NEW_TASK allows the start from a
    // context that is not an activity.
    val open = remember(ctx) { { url: String ->
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    } }
    val emailOk = remember { { v: String -> v.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) } }

    // Keyed on Unit, so the check runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { lm.check() }

    if (showRecover) {
        // 找回弹窗：email 有效、姓名至少 2 字、电话至少 6 位数字才能提交；失败时显示返回的原因。
        AlertDialog(
            onDismissRequest = { if (!lm.checking) { showRecover = false; recoverResult = null } },
            confirmButton = {
                Button(
                    enabled = !lm.checking && emailOk(recoverEmail) &&
                        recoverName.trim().length >= 2 &&
                        recoverPhone.count { it.isDigit() } >= 6,
                    onClick = {
                        scope.launch {
                            // A failure shows the exception message, or its class simple name when
                            // the message is null; the dialog stays open either way.
                            val r = lm.recoverLicense(recoverEmail, recoverName, recoverPhone)
                            recoverResult = r.fold(
                                onSuccess = {
                                    true to tr("许可证已发送到该邮箱，请用 PID 激活。", "PID sent — check your email and tap Activate.")
                                },
                                onFailure = { false to (it.message ?: it.javaClass.simpleName) },
                            )
                        }
                    },
                ) {
                    // The spinner inside the button shows while checking; the button is disabled
                    // at the same time.
                    if (lm.checking) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                        Spacer(Modifier.width(6.dp))
                    }
                    RecoverLabel()
                }
            },
            dismissButton = { TextButton(onClick = { showRecover = false; recoverResult = null }) { CancelLabel() } },
            title = { RecoverTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        tr("为了确认身份，请输入登记时的 email、姓名和电话。三项都相符，PID 才会发送到该 email。",
                            "To verify it is you, enter the email, name and phone you registered with. The PID is sent to that email only if all three match."),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = recoverEmail,
                        onValueChange = { recoverEmail = it.trim(); recoverResult = null },
                        label = { EmailLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    OutlinedTextField(
                        value = recoverName,
                        onValueChange = { recoverName = it; recoverResult = null },
                        label = { NameLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = recoverPhone,
                        onValueChange = { recoverPhone = it; recoverResult = null },
                        label = { PhoneLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    // Green for a sent PID, error color for a failure; nothing shows while
                    // recoverResult is null.
                    recoverResult?.let { (ok, msg) ->
                        Text(msg, color = if (ok) Green else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    // imePadding keeps fields above the keyboard; passing a null onBack when locked removes the
    // back button.
    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = { BlueTopBar(tr("授权", "License"), onBack = if (locked) null else onBack, actions = { LicenseActions(locked) }) },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .wrapContentWidth()
                .widthIn(max = 640.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 1) 状态
            Section { StatusCard(st) }

            // 2) 硬件信息
            Section { HardwareIdSection(showHw, clipboard, lm, copied) }

            // 3) 下一步激活卡（未完整授权且未吊销时）
            if (st.status != LicStatus.FULL && st.status != LicStatus.REVOKED) {
                // True only when reg exists and its status is exactly "pending"; a null reg gives
                // false.
                val alreadySent = reg?.status == "pending"
                Section {
                    ActivationCard(
                        lm, alreadySent, reg,
                        editReg, name, company, email, phone,
                        emailOk, scope,
                        pidEmail, recoverEmailState, resultState,
                    )
                }
                // 4) 手动 PID 绑定
                Section {
                    // Shares pidEmail with ActivationCard, and resultState with ActivationCard and
                    // the refresh button, so a message from any of them appears in the same place.
                    ManualCard(
                        pid, pidEmail,
                        lm, emailOk, scope, container,
                        showRecoverState, showPid, resultState,
                    )
                }
            }

            // 检查结果 = 本次执行的信号（error红/ok绿）；安静态下为 null 不显示
            result?.let { (ok, msg) ->
                Text(msg, color = if (ok) Green else MaterialTheme.colorScheme.error)
            }

            // 5) 技术支持
            val sp = lm.support
            // The support section gets the open lambda, so its links fail silently.
            Section { CustomerSupportSection(sp, open, lm) }

            // 重新检查（检查中显示 spinner）
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    enabled = !lm.checking,
                    onClick = { result = null; scope.launch(block = LicenseCheckAction(lm, resultState)) },
                ) { CheckAgainLabel() }
                Spacer(Modifier.width(12.dp))
                // This 18dp spinner beside the button mirrors lm.checking, so it shows for any
                // check, including the one started at entry.
                if (lm.checking) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            }
        }
    }
}

@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    // Each section is a surface-colored card whose content runs in a padded, full-width Column
    // with 8dp spacing.
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun StatusCard(st: LicenseState) {
    // The when has no else branch, so every LicStatus value must be covered here; each one maps to
    // a text and a color.
    val (text, color) = when (st.status) {
        LicStatus.FULL -> tr("正式版", "Full version") to Green
        LicStatus.TRIAL -> tr("试用版，还剩 ${st.daysLeft} 天", "Trial: ${st.daysLeft} days left") to Orange
        LicStatus.EXPIRED -> tr("试用期已结束", "The trial has ended") to MaterialTheme.colorScheme.error
        LicStatus.REVOKED -> tr("授权已被吊销", "The license was revoked") to MaterialTheme.colorScheme.error
    }
    Text(text, color = color, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    // trialEnd is multiplied by 1000 before formatting, so it is read as seconds; for example,
    // 1700000000 becomes 1700000000000. Zero or less, or a full license, hides the row.
    if (st.trialEnd > 0 && st.status != LicStatus.FULL) {
        Text(tr("试用到期：", "Trial ends: ") + Dates.dateTime(st.trialEnd * 1000), style = MaterialTheme.typography.bodySmall)
    }
    // Licensee and PID rows show only when non-blank.
    if (st.licensee.isNotBlank()) Text(st.licensee)
    if (st.pid.isNotBlank()) Text("PID: ${st.pid}", style = MaterialTheme.typography.bodySmall)
    if (st.locked) Text(tr("请购买或激活授权后继续使用。", "Buy or activate a license to keep using the app."))
}

/** Top-bar actions; the locked form has no back, so the language switch is its one way to change the texts. */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun RowScope.LicenseActions(locked: Boolean) = LangSwitch()

/**
 * Internal, unlike the other labels, so code elsewhere in the module can reuse it.
 */
@Composable internal fun RecoverLabel() = Text(tr("找回 PID", "Recover PID"))
@Composable private fun CancelLabel() = Text(tr("取消", "Cancel"))
@Composable private fun RecoverTitle() = Text(tr("找回 PID", "Recover your PID"))
@Composable private fun EmailLabel() = Text("Email")
@Composable private fun NameLabel() = Text(tr("姓名", "Name"))
@Composable private fun PhoneLabel() = Text(tr("电话", "Phone"))
/**
 * tr runs on each composition, so every label follows the language chosen in the top bar.
 */
@Composable private fun CheckAgainLabel() = Text(tr("刷新授权状态", "Refresh Status"))
