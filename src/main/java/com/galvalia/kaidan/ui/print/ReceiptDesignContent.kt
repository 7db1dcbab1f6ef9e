/*
 * Renders the receipt layout options as toggles bound to a caller-owned
 * MutableState<ReceiptDesign>. Each control reads a field from the current value and, when
 * changed, stores a whole new copy with that one field replaced. Assigning a new instance to the
 * state is what makes readers of it recompose. The QR size stepper appears only while the
 * e-Invoice QR flag is set, and a content text size stepper comes last.
 */
package com.galvalia.kaidan.ui.print

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvalia.kaidan.print.ReceiptDesign
import com.galvalia.kaidan.util.tr

/**
 * Emits its children with no wrapping layout, so the caller's enclosing container decides how they
 * stack.
 */
@Composable
internal fun ReceiptDesignContent(designState: MutableState<ReceiptDesign>) {
    // Muted hint text placed above the list of toggles.
    Text(
        tr("勾选要打印的内容", "Tick what to print"),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Each Check call receives the current flag and a callback with the new Boolean, and the
    // callback writes back copy(field = it) so that all other fields keep their values.
    Check(tr("标题（现金销售单 / 发票）", "Title (Cash Sale / Invoice)"), designState.value.showTitle) {
        designState.value = designState.value.copy(showTitle = it)
    }
    Check(tr("单号", "Document no."), designState.value.showDocNo) {
        designState.value = designState.value.copy(showDocNo = it)
    }
    Check(tr("日期", "Date"), designState.value.showDate) {
        designState.value = designState.value.copy(showDate = it)
    }
    Check(tr("参考号", "Ref"), designState.value.showRef) {
        designState.value = designState.value.copy(showRef = it)
    }
    Check(tr("客户名称", "Customer name"), designState.value.showCustomer) {
        designState.value = designState.value.copy(showCustomer = it)
    }
    Check(tr("客户代码（发票）", "Customer code (invoice)"), designState.value.showCustomerCode) {
        designState.value = designState.value.copy(showCustomerCode = it)
    }
    Check(tr("商品代码", "Item code"), designState.value.showItemCode) {
        designState.value = designState.value.copy(showItemCode = it)
    }
    Check(tr("单位 (UOM)", "Unit (UOM)"), designState.value.showUom) {
        designState.value = designState.value.copy(showUom = it)
    }
    Check(tr("折扣", "Discount"), designState.value.showDiscount) {
        designState.value = designState.value.copy(showDiscount = it)
    }
    Check(tr("每项的税", "Tax on each item"), designState.value.showLineTax) {
        designState.value = designState.value.copy(showLineTax = it)
    }
    Check(tr("序号 S/N", "Serial numbers"), designState.value.showSerials) {
        designState.value = designState.value.copy(showSerials = it)
    }
    Check(tr("小计", "Subtotal"), designState.value.showSubtotal) {
        designState.value = designState.value.copy(showSubtotal = it)
    }
    Check(tr("税额", "Tax total"), designState.value.showTax) {
        designState.value = designState.value.copy(showTax = it)
    }
    Check(tr("付款方式 / 收据号", "Payment / receipt no."), designState.value.showPayments) {
        designState.value = designState.value.copy(showPayments = it)
    }
    Check(tr("备注", "Remark"), designState.value.showRemark) {
        designState.value = designState.value.copy(showRemark = it)
    }
    Check(tr("打印时间", "Printed time"), designState.value.showPrintedTime) {
        designState.value = designState.value.copy(showPrintedTime = it)
    }
    Check(tr("开单用户", "User"), designState.value.showUser) {
        designState.value = designState.value.copy(showUser = it)
    }
    // This flag also gates the QR size row below, since that row reads the same field.
    Check(
        tr("e-Invoice QR（AutoCount 已提交并验证后）", "e-Invoice QR (after AutoCount has submitted and validated it)"),
        designState.value.showEInvoiceQr,
    ) {
        designState.value = designState.value.copy(showEInvoiceQr = it)
    }

    // QR size, shown only when the QR block is on: a stepper sets the QR's side as a percentage
    // of the printable width, in steps of 10 between 30 and 100.
    if (designState.value.showEInvoiceQr) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("QR 大小（纸宽 %）", "QR size (% of width)"), modifier = Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Minus steps down by 10 and clamps at 30, so 40 becomes 30, and a stored 35
                // becomes 30 rather than 25. The button is disabled once the value is 30.
                OutlinedButton(
                    onClick = { designState.value = designState.value.copy(qrSize = (designState.value.qrSize - 10).coerceAtLeast(30)) },
                    modifier = Modifier.size(44.dp),
                    contentPadding = PaddingValues(0.dp),
                    enabled = designState.value.qrSize > 30,
                ) { Text("−", fontSize = 20.sp) }
                // A fixed width keeps the buttons from shifting as the label changes between two
                // and three digits, as in 30% and 100%.
                Text(
                    "${designState.value.qrSize}%",
                    modifier = Modifier.width(52.dp),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                )
                // Plus steps up by 10 and clamps at 100, so 90 becomes 100, and a stored 95
                // becomes 100 rather than 105. The button is disabled at 100.
                OutlinedButton(
                    onClick = { designState.value = designState.value.copy(qrSize = (designState.value.qrSize + 10).coerceAtMost(100)) },
                    modifier = Modifier.size(44.dp),
                    contentPadding = PaddingValues(0.dp),
                    enabled = designState.value.qrSize < 100,
                ) { Text("+", fontSize = 20.sp) }
            }
        }
    }

    Text(tr("内容字体大小", "Content text size"), fontWeight = FontWeight.SemiBold)
    // The value SizeStepper reports is stored in bodySize as it is, with no clamping here.
    SizeStepper(designState.value.bodySize) { designState.value = designState.value.copy(bodySize = it) }
}
