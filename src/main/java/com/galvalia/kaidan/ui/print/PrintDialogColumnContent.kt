/*
 * Renders the print dialog's card body top to bottom: a title, a caption that adds the e-Invoice
 * state for non-receipt documents, a scrollable receipt bitmap, optional status and progress
 * lines, the print buttons, a hint about which A4 layout applies, and a bottom row of share,
 * settings and close actions. The caller owns all mutable state as MutableState holders. This
 * composable reads them directly and hands pdf, busy, busyText, status and offerBuiltIn to withPdf
 * for the share action. Every button built here is disabled while busy is true.
 */
package com.galvalia.kaidan.ui.print

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.PrintMode
import com.galvalia.kaidan.ui.theme.Success
import com.galvalia.kaidan.util.tr
import java.io.File
import kotlinx.coroutines.CoroutineScope
import com.galvalia.kaidan.print.PdfDoc

/**
 * Card content of the print dialog: receipt preview, e-Invoice/status lines,
 * the print buttons and the bottom action row.
 */
@Composable
internal fun ColumnScope.PrintDialogColumnContent(
    prefs: AppPrefs,
    acPossible: Boolean,
    acTpl: String,
    acDoc: Boolean,
    doc: MutableState<SalesDoc>,
    einvChecking: MutableState<Boolean>,
    bmp: Bitmap,
    status: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
    busyText: MutableState<String>,
    btButton: @Composable (Modifier) -> Unit,
    a4Button: @Composable (Modifier) -> Unit,
    builtInA4: () -> Unit,
    offerBuiltIn: MutableState<Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    onOpenSettings: (() -> Unit)?,
    onDismiss: () -> Unit,
    pdf: MutableState<File?>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(tr("打印 ${doc.value.docNo}", "Print ${doc.value.docNo}"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            tr("小票预览（${prefs.paperMm}mm）", "Receipt preview (${prefs.paperMm}mm)") +
                if (doc.value.docType != DocType.RECEIPT) {
                    " · " + when {
                        // The checking state comes first in the when, so any stored link or status
                        // stays hidden while a lookup is running.
                        einvChecking.value -> tr("正在查 e-Invoice…", "checking e-Invoice…")
                        // A non-blank link is shown as the status text, or as "OK" when the status
                        // is blank. For example, an invoice with a link and an empty status reads
                        // "e-Invoice OK".
                        doc.value.einvLink.isNotBlank() -> "e-Invoice " + doc.value.einvStatus.ifBlank { "OK" }
                        // Reached only when there is no link, so a status without a link is shown
                        // exactly as stored.
                        doc.value.einvStatus.isNotBlank() -> "e-Invoice " + doc.value.einvStatus
                        else -> tr("e-Invoice 未提交", "e-Invoice not submitted")
                    }
                } else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The preview is capped at 340dp and scrolls vertically, so a long receipt cannot push the
        // buttons below it off the card.
        Box(
            Modifier.fillMaxWidth().heightIn(max = 340.dp).background(Color(0xFFE9ECF1))
                .verticalScroll(rememberScrollState()).padding(vertical = 10.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The preview is 300dp wide for 80mm paper and 240dp for any other paperMm value.
            // FillWidth then scales the bitmap's height in proportion to that width.
            Image(
                bitmap = bmp.asImageBitmap(), contentDescription = null,
                modifier = Modifier.width(if (prefs.paperMm == 80) 300.dp else 240.dp).border(1.dp, Color(0xFFD0D5DD)),
                contentScale = ContentScale.FillWidth,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The first value of the pair picks the colour: true uses Success and false uses the error
        // colour. A null status renders nothing and adds no spacer.
        status.value?.let { (ok, msg) ->
            Text(msg, color = if (ok) Success else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
        }
        // The spinner row and its spacer appear only while busy is true, and they show whatever
        // busyText currently holds.
        if (busy.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(busyText.value, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(6.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // 首选方式放上面，次要的放下面。
            if (prefs.printMode == PrintMode.BLUETOOTH) {
                // Both branches render both buttons; printMode changes only their order.
                btButton(Modifier.fillMaxWidth()); a4Button(Modifier.fillMaxWidth())
            } else {
                a4Button(Modifier.fillMaxWidth()); btButton(Modifier.fillMaxWidth())
            }
            // The built-in A4 fallback appears only when offerBuiltIn is true, and it is also
            // disabled while busy.
            if (offerBuiltIn.value) OutlinedButton(builtInA4, Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text(tr("用 App 自带格式打印 A4", "Print A4 with the app's layout"))
            }
        }
        // The first true case wins. acPossible names the AutoCount template acTpl. Otherwise acDoc
        // means the document is in AutoCount but has no receipt template. Otherwise the document
        // has not been stored in AutoCount.
        val acHint = if (acPossible) tr("A4 / PDF 使用 AutoCount 的单据格式：$acTpl", "A4 / PDF uses the AutoCount printout: $acTpl")
            else if (acDoc) tr("AutoCount 没有收据的单据格式，A4 用 App 自带的收据格式。", "AutoCount has no receipt printout template, so A4 uses the app's own receipt layout.")
            else tr("这张单还没存入 AutoCount，A4 用 App 自带的格式。", "This document is not in AutoCount yet, so A4 uses the app's own layout.")
        Text(acHint, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Share PDF is offered only when an AutoCount printout is possible, which matches the
            // first case of the hint above.
            if (acPossible) {
                // Builds the AutoCount PDF, then hands it to the share sheet.
                val onClick = remember(scope, container, acTpl, context) {
                    {
                        withPdf(scope, pdf, busy, busyText, status, container, acTpl, doc, context, offerBuiltIn) { f ->
                            PdfDoc.share(context, f, doc.value.docNo)
                        }
                    }
                }
                TextButton(onClick, enabled = !busy.value) {
                    Text(tr("分享 PDF", "Share PDF"))
                }
            }
            // Settings is rendered only when the caller supplies a callback.
            if (onOpenSettings != null) TextButton(onOpenSettings, enabled = !busy.value) {
                Text(tr("设置", "Settings"))
            }
            // Close is disabled while busy, so this button cannot dismiss the dialog in the middle
            // of a job.
            TextButton(onDismiss, enabled = !busy.value) {
                Text(tr("关闭", "Close"))
            }
        }
    }
}
