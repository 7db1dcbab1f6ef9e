/*
 * Shows a dialog that counts the documents stored on the phone and clears those older than a
 * chosen age through the container's repository. On entry it loads the total and one count per age
 * option into Compose state. The user picks an option, and Clear runs the repository's clear in a
 * coroutine, then reloads the same counts and stores the outcome. While that runs, a busy flag
 * locks the options, the buttons and dismissal. Once an outcome exists, the buttons give way to a
 * single Done.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.util.tr

import kotlinx.coroutines.launch

/**
 * Dialog for removing documents already synced to AutoCount that are older than a chosen number
 * of days. Drafts and documents not synced yet are kept.
 *
 * Each option shows how many documents it would remove, and the Clear button is disabled while
 * the selected option would remove none.
 */
@Composable
fun ClearOldDocsDialog(container: AppContainer, onDismiss: () -> Unit) {
    // The scope belongs to this composition, so a clear still running is cancelled if the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // The keys of counts and the radio rows both come from this list, so an added age is loaded,
    // shown and reloaded without other changes.
    val options = listOf(30, 60, 90, 180)
    var days by remember { mutableStateOf(90) }
    // Null means the total is not loaded yet and is shown as an ellipsis.
    var total by remember { mutableStateOf<Int?>(null) }
    // A missing key means that option's count is still loading; writes to this map recompose each
    // row as it fills in.
    val counts = remember { mutableStateMapOf<Int, Int>() }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<Pair<Boolean, String>?>(null) } // result (ok, message) once clearing has finished

    // The key Unit runs this once per entry into composition. The queries run one after another:
    // the total first, then 30, 60, 90 and 180.
    LaunchedEffect(Unit) {
        total = container.repository.localDocCount()
        options.forEach { counts[it] = container.repository.oldDocCount(it) }
    }

    // Back and outside taps are ignored while busy, so the dialog cannot be closed halfway through
    // a clear.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr("清理已上传的旧单据", "Clear uploaded old documents")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    tr("手机上现有 ${total ?: "…"} 张单据。", "${total ?: "…"} document(s) on this phone."),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(
                        "只清除已同步回 AutoCount 的单据：从本机移除，不再保留在手机上；AutoCount 里照样有。还没同步（未上传、上传失败、等收款、等审批）的单据和草稿会保留。",
                        "Only documents already synced to AutoCount are cleared: they are removed from this phone and not kept here; they are still in AutoCount. Documents not synced yet (not uploaded, failed, waiting for a receipt or approval) and drafts are kept.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                options.forEach { d ->
                    val count = counts[d]
                    // The whole row and its radio button both set days, so tapping the label
                    // selects the option too.
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !busy) { days = d },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = days == d, onClick = { days = d }, enabled = !busy)
                        Text(tr("$d 天前", "Older than $d days"), Modifier.weight(1f))
                        Text(
                            text = count?.let { tr("$it 张", "$it doc(s)") } ?: "…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The outcome stays on screen, green on success and in the error colour on
                // failure.
                done?.let { (ok, t) -> Text(t, color = if (ok) Green else MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp)) }
            }
        },
        confirmButton = {
            if (done == null) {
                // An unloaded count counts as 0, so Clear stays disabled until the selected age's
                // count has arrived. For example, with days = 90 and counts[90] = 0, nothing can
                // be cleared.
                val enabled = !busy && (counts[days] ?: 0) > 0
                // Busy is set before launching, so the button disables on the same frame and a
                // second tap cannot start another clear.
                TextButton(enabled = enabled, onClick = {
                    busy = true
                    scope.launch {
                        // A failed clear is reported with its error; the counts are still reloaded,
                        // so the dialog shows what is actually left on the phone.
                        val r = container.repository.clearOldDocs(days)
                        total = container.repository.localDocCount()
                        options.forEach { counts[it] = container.repository.oldDocCount(it) }
                        // A success shows the value clearDocs returned; a failure without a
                        // message falls back to a fixed text.
                        done = r.fold({ true to tr("已清除 $it 张单据", "Cleared $it document(s)") },
                            { false to (it.message ?: tr("清除失败", "Clear failed")) })
                        // Done is set before busy is cleared, so the confirm slot has already
                        // switched to Done when the controls unlock.
                        busy = false
                    }
                }) { Text(tr("清除", "Clear"), color = if (!busy && (counts[days] ?: 0) > 0) MaterialTheme.colorScheme.error else Color.Unspecified) }
            } else {
                // Done only dismisses; it does not reset the dialog's state.
                TextButton(onClick = onDismiss) { Text(tr("完成", "Done")) }
            }
        },
        dismissButton = {
            if (done == null) {
                // Cancel disappears once an outcome exists, leaving Done as the only way out.
                TextButton(enabled = !busy, onClick = onDismiss) { Text(tr("取消", "Cancel")) }
            }
        },
    )
}
