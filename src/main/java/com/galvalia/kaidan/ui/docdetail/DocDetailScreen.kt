package com.galvalia.kaidan.ui.docdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.ui.common.ErrorCard
import com.galvalia.kaidan.ui.print.PrintDialog
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.plain
import com.galvalia.kaidan.util.tr

/**
 * One document: header, lines (or the bills a receipt knocks off), totals and payments, upload
 * state, and its actions: approve, void, SO → IV / CS, print, share, start another.
 * [onPrint] opens the print settings; [onOpenDraft] opens the draft an SO was turned into.
 */
@Composable
fun DocDetailScreen(
    container: AppContainer,
    type: DocType,
    docNo: String,
    onBack: () -> Unit,
    onPrint: () -> Unit,
    onNewAnother: (DocType) -> Unit,
    user: String,
    onOpenDraft: (DocType, String) -> Unit,
) {
    val vm: DocDetailViewModel = viewModel(key = "detail-${type.name}-$docNo", factory = viewModelFactory {
        initializer { DocDetailViewModel(container, type, docNo) }
    })
    val context = LocalContext.current
    val printing = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmVoid = remember { mutableStateOf(false) }

    Scaffold(topBar = { DocDetailTopBarContent(vm, docNo, onBack, printing, context)() }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (vm.loading || vm.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            vm.error?.let { item { ErrorCard(it) } }
            val d = vm.doc ?: return@LazyColumn
            item { HeaderCard(d) }
            item { with(UploadStatusItem(d, vm, confirmDelete)) { invoke() } }
            if (d.docType == DocType.RECEIPT) items(d.knockOffs) { k ->
                Line("${k.docType} ${k.docNo}", Dates.date(k.docDate), Money.rm(k.amount))
            } else items(d.lines) { l ->
                Line(l.description, "${l.itemCode} · ${plain(l.qty)} ${l.uom} × ${Money.format(l.unitPrice)}" +
                    (if (l.discount > 0) " − ${Money.format(l.discount)}" else "") +
                    (if (l.serials.isNotEmpty()) "\nS/N: ${l.serials.joinToString()}" else ""), Money.rm(l.lineTotal))
            }
            item { TotalsCard(d, vm) }
            if (d.docType == DocType.SALES_ORDER) item { DocDetailItemContent(d, vm, onOpenDraft) }
            if (d.isUploaded && !d.voided) item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (d.isAcDraft) OutlinedButton(onClick = { vm.approve() }, enabled = !vm.busy) { Text(tr("审批", "Approve")) }
                    OutlinedButton(onClick = { confirmVoid.value = true }, enabled = !vm.busy) { Text(tr("作废", "Void")) }
                }
            }
            item { with(DocActionsItem(printing, d, container, onNewAnother)) { invoke() } }
        }
    }

    val d = vm.doc
    if (printing.value && d != null) PrintDialog(container, d, { printing.value = false }, onPrint)
    if (confirmDelete.value) Confirm(tr("删除本机这张单？", "Delete this document from this phone?"), tr("删除", "Delete"),
        { confirmDelete.value = false }) { vm.delete(onBack) }
    if (confirmVoid.value) Confirm(tr("作废这张单？", "Void this document?"), tr("作废", "Void"),
        { confirmVoid.value = false }) { vm.void(user) }
}

@Composable
private fun Confirm(title: String, ok: String, onDismiss: () -> Unit, onOk: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(title) },
    confirmButton = { TextButton(onClick = { onDismiss(); onOk() }) { Text(ok) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text(tr("取消", "Cancel")) } },
)

@Composable
private fun HeaderCard(d: SalesDoc) = Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
    Column(Modifier.padding(12.dp)) {
        Text("${d.docType.label} ${d.docNo}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(Dates.date(d.docDate) + if (d.ref.isNotBlank()) " · ${d.ref}" else "")
        Text("${d.customerName} (${d.customerCode})")
        if (d.remark.isNotBlank()) Text(d.remark, style = MaterialTheme.typography.bodySmall)
        if (d.fromSo.isNotBlank()) Text(tr("来自销售订单 ", "From Sales Order ") + d.fromSo, style = MaterialTheme.typography.bodySmall)
        if (d.voided) Text(tr("已作废", "Voided") + " · ${d.voidedBy}", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
        else if (d.isAcDraft) Text(tr("AutoCount 草稿，待审批", "Draft in AutoCount, waiting for approval"), color = MaterialTheme.colorScheme.secondary)
    }
}

@Composable
private fun Line(title: String, sub: String, amount: String) = Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
    Column(Modifier.weight(1f)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Text(amount)
}

/** Totals, payments, the receipt it is settled by, and the e-Invoice status with a refresh. */
@Composable
private fun TotalsCard(d: SalesDoc, vm: DocDetailViewModel) = Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
    Column(Modifier.padding(12.dp)) {
        if (d.docType != DocType.RECEIPT) {
            Text(tr("小计 ", "Subtotal ") + Money.rm(d.subtotal))
            Text(tr("税 ", "Tax ") + Money.rm(d.taxTotal))
        }
        Text(tr("合计 ", "Total ") + Money.rm(d.total), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (d.payMethod.isNotBlank()) Text(tr("付款方式 ", "Paid by ") + d.payMethod)
        d.payments.forEach { p -> Text("${p.method} ${Money.rm(p.amount)}" + if (p.ref.isNotBlank()) " (${p.ref})" else "") }
        if (d.receiptNo.isNotBlank()) Text(tr("收据 ", "Receipt ") + d.receiptNo)
        if (d.isUploaded && d.docType != DocType.RECEIPT) Row {
            Text(tr("电子发票：", "e-Invoice: ") + d.einvStatus.ifBlank { "-" }, Modifier.weight(1f).padding(top = 12.dp))
            TextButton(onClick = { vm.refreshEInvoice() }, enabled = !vm.busy) { Text(tr("刷新", "Refresh")) }
        }
    }
}

/** Upload state of a document kept on this phone, with retry and delete; also shows [message]. */
@Composable
internal fun UploadStatusCard(doc: SalesDoc, busy: Boolean, message: String?, onRetry: () -> Unit, onDelete: () -> Unit) {
    val state = when {
        doc.isFailed -> tr("上传失败：", "Upload failed: ") + doc.uploadError
        doc.isPending -> tr("还没上传（没有网络时会自动再试）", "Not uploaded yet (retried when online)") +
            if (doc.uploadError.isNotBlank()) "\n${doc.uploadError}" else ""
        doc.receiptPending -> tr("收款还没上传：", "Payment not uploaded yet: ") + doc.receiptError
        else -> null
    }
    if (state == null && message == null) return
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(Modifier.padding(12.dp)) {
            state?.let { Text(it) }
            message?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            if (state != null) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = onRetry, enabled = !busy) { Text(tr("重新上传", "Retry upload")) }
                if (!doc.isUploaded) TextButton(onClick = onDelete, enabled = !busy) { Text(tr("删除本机这张单", "Delete local copy")) }
            }
        }
    }
}

/** The document as plain text, for sharing. */
internal fun shareText(doc: SalesDoc): String = buildString {
    appendLine("${doc.docType.label} ${doc.docNo}")
    appendLine(tr("日期：", "Date: ") + Dates.date(doc.docDate))
    appendLine(tr("客户：", "Customer: ") + "${doc.customerName} (${doc.customerCode})")
    if (doc.ref.isNotBlank()) appendLine(tr("参考：", "Ref: ") + doc.ref)
    doc.lines.forEach { l -> appendLine("${l.description}  ${plain(l.qty)} ${l.uom} × ${Money.format(l.unitPrice)} = ${Money.format(l.lineTotal)}") }
    doc.knockOffs.forEach { k -> appendLine("${k.docNo}  ${Money.format(k.amount)}") }
    if (doc.taxTotal > 0) appendLine(tr("税：", "Tax: ") + Money.rm(doc.taxTotal))
    append(tr("合计：", "Total: ") + Money.rm(doc.total))
    if (doc.voided) append("\n" + tr("（已作废）", "(VOID)"))
}
