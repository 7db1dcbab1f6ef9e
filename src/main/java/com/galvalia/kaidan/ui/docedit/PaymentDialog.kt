/*
 * Builds a settlement dialog in which the amount due is split across payment rows, with paid,
 * balance and change recalculated live, and Confirm allowed only once the rows settle the total.
 * PaymentDialog keeps the rows in a remembered snapshot list. Each edit writes a changed copy back
 * into its slot, and the next recomposition recomputes every derived total from the rows.
 * MethodPicker is a per-row dropdown that returns the chosen method code through onPick. On
 * Confirm the rows become PaymentLine values, with any cash change taken off the row that produced
 * it; while saving is true, dismissal and both buttons are disabled.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.ui.theme.Success
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr

import java.util.Locale

/**
 * Locale.US makes the decimal separator a dot, which the amount filter below keeps; e.g. 21.4
 * becomes "21.40".
 */
private fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v)

/**
 * "Save & Pay" settlement dialog: 1..N payment lines, each with a method, live Paid /
 * Balance (or Change for cash over the amount due), and Confirm enabled only when the balance is 0
 * or covered by change, and every amount is positive.
 * It only gathers the lines for [onConfirm] and shows [error]; the document write is done
 * by the caller.
 */
@Composable
fun PaymentDialog(
    total: Double,
    methods: List<PayMethod>,
    saving: Boolean,
    error: String? = null,
    /** When true, the CS / IV + OR summary line is not shown. */
    receipt: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (List<PaymentLine>) -> Unit,
) {
    // The first row defaults to the first cash method, or else the first method listed; first()
    // throws if methods is empty.
    val cash = methods.firstOrNull { it.isCash } ?: methods.first()
    // Key for the next added row, taken from a counter so keys stay unique after removals.
    var nextKey by remember { mutableStateOf(2) }
    // The list starts with a single row keyed 1 that holds the whole total, which is why nextKey
    // starts at 2.
    val rows = remember { mutableStateListOf(PayRow(1, cash.code, fmt(total))) }
    // Amount text that fails to parse, such as "" or "1.2.3", counts as 0.
    val paid = Money.round2(rows.sumOf { it.amount.toDoubleOrNull() ?: 0.0 })
    // Confirm needs this to be exactly 0.0 (or an over-payment covered by cash change, below),
    // which works only because both sides are rounded first;
    // e.g. total 100.00 with rows 60.00 and 40.00 gives 0.0.
    val balance = Money.round2(total - paid)
    // Cash handed over beyond the amount due comes back as change, taken off the first cash row
    // that holds more than it; e.g. RM 50.00 cash for RM 21.40 gives RM 28.60 change.
    val changeRow = if (balance < 0) rows.indexOfFirst { r ->
        methods.firstOrNull { it.code == r.method }?.isCash == true && (r.amount.toDoubleOrNull() ?: 0.0) > -balance
    } else -1
    // Change exists only when a cash row can absorb the overpayment; an overpayment on non-cash
    // rows leaves change at 0 and settled false.
    val change = if (changeRow >= 0) -balance else 0.0
    // Settled means the rounded balance is exactly zero, or the overpayment is returned as cash
    // change.
    val settled = balance == 0.0 || change > 0.0
    // Every row must hold a positive amount, so an empty or zero row blocks Confirm even when the
    // balance is zero.
    val allPositive = rows.all { (it.amount.toDoubleOrNull() ?: 0.0) > 0.0 }
    // This chooses only the hint text below: a single settled row paid in cash, or one without a
    // reference, reads as a cash sale.
    val asCashSale = rows.size == 1 && settled &&
        (methods.firstOrNull { it.code == rows[0].method }?.isCash == true || rows[0].ref.isBlank())

    // Outside taps and back presses are ignored while saving.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text(tr("付款结算", "Save & Pay")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("应付总额", "Amount due"), modifier = Modifier.weight(1f))
                    Text(
                        Money.rm(total),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Each row's lambdas capture its index i and snapshot r, so an edit replaces that
                // slot with a copy of r.
                rows.forEachIndexed { i, r ->
                    if (i > 0) HorizontalDivider()
                    // m is null when the row's code is not among methods; such a row shows no
                    // reference field.
                    val m = methods.firstOrNull { it.code == r.method }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MethodPicker(
                            value = r.method,
                            methods = methods,
                            modifier = Modifier.weight(1f),
                            onPick = { rows[i] = r.copy(method = it) },
                        )
                        // The remove button appears only when there are two or more rows, so at
                        // least one row always remains.
                        if (rows.size > 1) {
                            IconButton(onClick = { rows.removeAt(i) }) {
                                Icon(Icons.Filled.Close,
                                    contentDescription = tr("删除", "Remove"))
                            }
                        }
                    }
                    // Only digits and dots are kept, so a sign or comma cannot be typed; text that
                    // still fails to parse counts as 0 in the sums.
                    OutlinedTextField(
                        value = r.amount,
                        onValueChange = { rows[i] = r.copy(amount = it.filter { c -> c.isDigit() || c == '.' }) },
                        label = { Text(tr("金额 (RM)", "Amount (RM)")) },
                        prefix = { Text("RM ") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    // Only known non-cash methods get a reference field, and its input is cut to
                    // 20 characters.
                    if (m != null && !m.isCash) {
                        OutlinedTextField(
                            value = r.ref,
                            onValueChange = { rows[i] = r.copy(ref = it.take(20)) },
                            label = { Text(tr("转账 / 参考号", "Transfer / reference") + " (" + m.code + ")") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                    }
                }
                // A new row prefers a non-cash method not yet used, or else the first method, and
                // is prefilled with the remaining balance. For example, a total of 100.00 with the
                // first row set to 30.00 adds a row of "70.00". When the balance is 0 or negative,
                // the new row starts empty.
                TextButton(
                    onClick = {
                        val other = methods.firstOrNull { m -> !m.isCash && rows.none { it.method == m.code } }
                            ?: methods.first()
                        rows.add(PayRow(nextKey++, other.code,
                            if (balance > 0) fmt(balance) else ""))
                    },
                ) { Text(tr("+ 拆分 / 分期付款（定金 / 余款）", "+ Split / pay-later (deposit / balance)")) }

                // The right side shows change instead of balance when change is owed. It uses the
                // Success colour when settled and the error colour otherwise.
                Row(verticalAlignment = Alignment.Top) {
                    Text(tr("已付 ", "Paid ") + Money.rm(paid), modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall)
                    Text(
                        if (change > 0.0) tr("找零 ", "Change ") + Money.rm(change) else tr("差额 ", "Balance ") + Money.rm(balance),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                        color = if (settled) Success else MaterialTheme.colorScheme.error,
                    )
                }
                // Receipt mode hides the CS versus IV + OR hint.
                if (!receipt) Text(
                    if (asCashSale) tr("一种付款方式付清：存为现金销售 (CS)。",
                        "Paid in full by one method: saved as a Cash Sale (CS).")
                    else tr("分开付款或有支票 / 参考号：存为发票 (IV) + 收据 (OR)，收据记录付款方式。",
                        "Split payment or a cheque / ref no.: saved as an Invoice (IV) + Official Receipt (OR) with these payment methods."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The error is hidden while saving, so a stale message does not sit under the
                // "Saving…" button.
                if (error != null && !saving) Text(error, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(rows.mapIndexed { i, it ->
                        // Amounts are rounded again and references trimmed, so the caller gets the
                        // same values that were checked for a zero balance; the change is not paid.
                        val amount = Money.round2(it.amount.toDoubleOrNull() ?: 0.0)
                        // Only the change row is reduced. For example, 50.00 cash with 28.60
                        // change is sent as 21.40, so the lines add up to the total.
                        PaymentLine(it.method, if (i == changeRow) Money.round2(amount - change) else amount, it.ref.trim())
                    })
                },
                enabled = !saving && settled && allPositive,
            ) {
                // The label switches while saving; the button is also disabled then, so a second
                // confirm cannot start.
                Text(if (saving) tr("保存中…", "Saving…") else tr("保存", "Save"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text(tr("取消", "Cancel")) } },
    )
}

/**
 * Shows a row's method code, with its type after a dot when the type is non-blank, and opens a
 * menu listing every method. Picking an entry reports its code and closes the menu. Each picker
 * keeps its own open flag.
 */
@Composable
private fun MethodPicker(
    value: String,
    methods: List<PayMethod>,
    modifier: Modifier,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // A code missing from methods is still shown, just without a type.
            Text(value + (methods.firstOrNull { it.code == value }?.type?.takeIf(String::isNotBlank)
                ?.let { " · $it" } ?: ""), modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ArrowDropDown, null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            methods.forEach {
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(it.code, fontWeight = FontWeight.Bold)
                            // A null or blank type adds no second line, so such entries show only
                            // their code.
                            it.type?.takeIf(String::isNotBlank)?.let { t ->
                                Text(t, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    onClick = { onPick(it.code); open = false },
                )
            }
        }
    }
}
