/*
 * Shows the in-app update prompt from state read off an UpdateManager: the offered result and its
 * latest release, the forced flag, the dialogVisible flag and the current download state. The
 * dialog body and the confirm button's label and enabled state follow the download state. Every
 * confirm tap calls startUpdate, whatever the phase. Dismissing only clears dialogVisible, and
 * that is never done for a forced update. formatMB turns byte counts into the size and progress
 * labels.
 */
package com.galvalia.kaidan.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.galvalia.kaidan.util.tr

/**
 * In-app update dialog. Renders nothing when there's no update to offer (or
 * the user skipped a non-forced one). Non-forced updates are dismissable;
 * forced updates cannot be dismissed.
 */
@Composable
fun UpdateDialog(um: UpdateManager) {
    // Nothing is shown until a result with a latest release exists; either one being null ends
    // composition here.
    val res = um.available ?: return
    val latest = res.latest ?: return
    val forced = res.force
    // A forced update ignores dialogVisible, so it stays on screen even if that flag is false.
    if (!um.dialogVisible && !forced) return
    // Reading the state once into a local lets the is-checks below smart-cast it, and every branch
    // sees the same value.
    val dl = um.download

    // Dismissal is blocked twice for forced updates: this callback does nothing, and the
    // properties turn off back-press and outside-tap dismissal.
    AlertDialog(
        onDismissRequest = { if (!forced) um.dialogVisible = false },
        properties = DialogProperties(
            dismissOnBackPress = !forced,
            dismissOnClickOutside = !forced,
        ),
        title = {
            Text(
                tr("发现新版本 v${latest.versionName}", "New version v${latest.versionName}"),
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                // The size suffix is left out when latest.size is zero or negative, so an unknown
                // size never shows as "0.0 MB".
                Text(
                    tr("当前版本 v${um.currentName}", "Current version v${um.currentName}") +
                        (if (latest.size > 0) " · " + tr("大小 ", "Size ") + formatMB(latest.size) else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (forced) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        tr("此版本为必须更新，更新后才能继续使用。",
                           "This update is required before you can continue."),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Notes are capped at 220dp tall and scroll inside that space, which keeps the
                // buttons on screen when the text is long.
                if (latest.notes.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(tr("更新内容", "What's new"), fontWeight = FontWeight.SemiBold)
                    Text(
                        latest.notes,
                        modifier = Modifier
                            .heightIn(max = 220.dp)
                            .verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (dl is DownloadState.Downloading) {
                    Spacer(Modifier.height(12.dp))
                    // A determinate bar is used only when the total is known; otherwise an
                    // indeterminate bar runs, and the label shows just the bytes done.
                    if (dl.total > 0) {
                        LinearProgressIndicator(progress = { dl.progress }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Text(
                        tr("下载中… ", "Downloading… ") + formatMB(dl.done) +
                            (if (dl.total > 0) " / " + formatMB(dl.total) else ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (dl is DownloadState.Ready) {
                    Spacer(Modifier.height(10.dp))
                    // The text depends on needsInstallPermission, telling the user they must grant
                    // install permission on the next screen before installing.
                    Text(
                        if (um.needsInstallPermission)
                            tr("请在下一页允许 CITSPOS「安装未知应用」，然后返回。",
                               "On the next screen, allow CITSPOS to install unknown apps, then come back.")
                        else
                            tr("下载完成，点「安装」。", "Download complete. Tap Install."),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (dl is DownloadState.Failed) {
                    Spacer(Modifier.height(10.dp))
                    Text(dl.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { um.startUpdate() },
                enabled = dl !is DownloadState.Downloading,
            ) {
                // The label tracks the same state as the body: Install, Downloading (button
                // disabled), Retry after failure, or Update now for any other state.
                when (dl) {
                    is DownloadState.Ready -> Text(tr("安装", "Install"))
                    is DownloadState.Downloading -> Text(tr("下载中…", "Downloading…"))
                    is DownloadState.Failed -> Text(tr("重试", "Retry"))
                    else -> Text(tr("立即更新", "Update now"))
                }
            }
        },
        dismissButton = if (forced) null else {
            { TextButton(onClick = { um.dialogVisible = false }) { Text(tr("稍后", "Later")) } }
        },
    )
}

/**
 * Divides by 1024², so 1,572,864 bytes gives "1.5 MB". Locale.US keeps the decimal point as "." on
 * every device locale.
 */
private fun formatMB(b: Long): String =
    String.format(java.util.Locale.US, "%.1f MB", b / (1024.0 * 1024.0))
