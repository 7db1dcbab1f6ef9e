/*
 * Runs the receipt (OR) flow: a customer picker opens first, picking a customer loads that
 * customer's outstanding documents into tickable rows, and the bottom bar's button opens a payment
 * dialog whose confirm saves one receipt document. All state sits in remembered holders inside
 * this composable; four of them are passed as MutableState objects so ReceiptCardContent can read
 * and write them. The ticked list, total, owing sum and validity check are recomputed on each
 * recomposition from the rows, so the button, dialog and row warnings see the same figures.
 * Fetches and saves run in the composition's coroutine scope, and a new fetch cancels the previous
 * one.
 */
package com.galvalia.kaidan.ui.receipt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.ui.common.ErrorCard
import com.galvalia.kaidan.ui.common.LoadErrorCard
import com.galvalia.kaidan.ui.common.SearchPickerDialog
import com.galvalia.kaidan.ui.docedit.PaymentDialog
import com.galvalia.kaidan.ui.theme.BluePrimary
import com.galvalia.kaidan.ui.theme.BlueTint
import com.galvalia.kaidan.ui.theme.Danger
import com.galvalia.kaidan.ui.theme.Muted
import com.galvalia.kaidan.ui.theme.Success
import com.galvalia.kaidan.ui.theme.SuccessTint
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr

import java.time.LocalDate

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 收款单 OR：选客户 → 勾选待收欠款单据并录入本次收款金额 → 付款方式 → 保存一张 OR。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onSaved: (docNo: String) -> Unit,
) {
    // Coroutines launched here are cancelled when the screen leaves composition, so an in-flight
    // load or save does not outlive it.
    val scope = rememberCoroutineScope()
    val customerState = remember { mutableStateOf<Customer?>(null) }
    var customer by customerState
    // Starts true so the customer picker opens on entry; dismissing it while no customer is chosen
    // leaves the screen through onBack.
    val pickingState = remember { mutableStateOf(true) }
    var picking by pickingState
    // A snapshot state list, so clear and addAll in load trigger recomposition of the list and
    // totals.
    val rows = remember { mutableStateListOf<Row>() }
    var loading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Kept as a state object, not only a delegate, because it is handed to ReceiptCardContent
    // together with the picking, customer and remark holders.
    val refState = remember { mutableStateOf("") }
    var ref by refState
    val remarkState = remember { mutableStateOf("") }
    var remark by remarkState
    var payMethods by remember { mutableStateOf<List<PayMethod>>(emptyList()) }
    var paying by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once per entry into composition; until it returns, payMethods is empty and the Pay
    // button stays disabled.
    LaunchedEffect(Unit) { payMethods = container.repository.payMethods() }

    // Holds the latest fetch so load can cancel it before starting another.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Cancels an earlier fetch and clears the rows before launching this one, so a stale
    // customer's docs never show during reload. If the request fails, the list stays empty and
    // only loadError is shown.
    fun load(c: Customer) {
        loading = true
        loadError = null
        rows.clear()
        // A job cancelled while suspended skips its remaining steps, including loading = false, so
        // only the newest job ends the spinner.
        loadJob?.cancel()
        loadJob = scope.launch {
            container.repository.outstandingDocs(c.code)
                .onSuccess { rows.addAll(it.map { k -> Row(k) }) }
                .onFailure { loadError = it.message ?: tr("读取失败", "Failed to load") }
            // Runs after either outcome, so the spinner clears on success and on failure.
            loading = false
        }
    }

    // Only ticked rows feed the total, the count in the bottom bar and the saved knock-offs.
    val chosen = rows.filter { it.checked }
    // Blank or unparseable text counts as 0.0, which the invalid check then rejects.
    fun amountOf(r: Row) = Money.round2(r.amount.toDoubleOrNull() ?: 0.0)
    val total = Money.round2(chosen.sumOf { amountOf(it) })
    // Sums every loaded row, ticked or not, for the balance shown in the customer card.
    val owing = Money.round2(rows.sumOf { it.k.outstanding })
    // 每行录入金额必须 >0 且 ≤ 该单欠款（避免超额收款）
    val invalid = chosen.firstOrNull { amountOf(it) <= 0.0 || amountOf(it) > it.k.outstanding + 0.001 }

    // Builds one RECEIPT doc from the checked rows only. Subtotal and total both equal the
    // summed entered amounts. Returns without doing anything when no
    // customer is chosen.
    fun save(payments: List<PaymentLine>) {
        // With no customer, nothing changes, not even the saving flag.
        val c = customer ?: return
        saving = true
        error = null
        // LocalDate.toString gives ISO yyyy-MM-dd in the device's default time zone.
        val today = LocalDate.now().toString()
        val doc = SalesDoc(
            docType = DocType.RECEIPT,
            docDate = today,
            customerCode = c.code,
            customerName = c.name,
            ref = ref.trim(),
            remark = remark.trim(),
            subtotal = total,
            total = total,
            payments = payments,
            // 每行金额为用户录入的本次收款金额
            knockOffs = chosen.map { r -> r.k.copy(amount = amountOf(r)) },
        )
        // On success, other screens are notified first, then the dialog closes and onSaved gets
        // the docNo from the returned document; on failure the dialog stays open showing error.
        scope.launch {
            container.repository.createReceipt(doc)
                .onSuccess { container.notifyDocsChanged(); paying = false; onSaved(it.docNo) }
                .onFailure { error = it.message ?: tr("保存失败", "Save failed") }
            // Reset after either outcome so the dialog can be dismissed or retried.
            saving = false
        }
    }

    if (picking) {
        // Picking a customer closes the picker and starts loading that customer's documents at
        // once.
        SearchPickerDialog(
            title = tr("选择客户", "Select Customer"),
            hint = tr("搜索客户代码 / 名称", "Search customer code / name"),
            onSearch = { q -> container.repository.searchCustomers(q) },
            itemKey = { c -> c.code },
            onDismiss = { picking = false; if (customer == null) onBack() },
            onPick = { c -> customer = c; picking = false; load(c) },
        ) { c ->
            Column(Modifier.fillMaxWidth()) {
                Text(c.code, color = BluePrimary, style = MaterialTheme.typography.bodySmall)
                Text(c.name, style = MaterialTheme.typography.bodyMedium)
                // The phone line is left out when blank, so entries without one take two lines.
                if (c.phone.isNotBlank()) Text(c.phone, color = Muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // The dialog gets the current total and, with receipt = true, the receipt variant; onDismiss
    // is ignored while a save is running.
    if (paying) {
        PaymentDialog(
            total = total,
            methods = payMethods,
            saving = saving,
            error = error,
            receipt = true,
            onDismiss = { if (!saving) { paying = false; error = null } },
            onConfirm = { payments -> save(payments) },
        )
    }

    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = { BlueTopBar(tr("收款 (OR)", "Receipt (OR)"), onBack) },
        // Scaffold 加 imePadding，底栏贴住键盘上沿
        bottomBar = {
            Surface(shadowElevation = 6.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("${tr("已选", "Picked")} ${chosen.size}", color = Muted)
                        Text(Money.format2(total), style = MaterialTheme.typography.titleLarge, color = BluePrimary)
                    }
                    // Tapping clears any earlier save error so the dialog opens clean; enabling
                    // needs a customer, loaded pay methods, at least one ticked row, a positive
                    // total and no ticked row failing the amount check.
                    Button(
                        onClick = { error = null; paying = true },
                        enabled = !saving && customer != null && payMethods.isNotEmpty() &&
                            total > 0 && chosen.isNotEmpty() && invalid == null,
                    ) { Text(tr("去收款", "Pay")) }
                }
            }
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header card is always the first item, whether or not a customer is chosen.
            item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // Customer (tap to change), date, reference and remark.
                    with(ReceiptCardContent(pickingState, customerState, refState, remarkState)) { Content() }
                }
            }

            // Shown only after a customer is picked; Refresh reruns load, which clears rows and
            // ticks before refetching.
            if (customer != null) {
                item {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = BlueTint)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                text = "${customer!!.code}  ${customer!!.name}\n" +
                                    "${tr("待收欠款", "Outstanding")}: ${Money.format2(owing)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // 重新读取该客户的待收欠款单据
                            TextButton(onClick = { customer?.let { load(it) } }) { Text(tr("刷新", "Refresh")) }
                        }
                    }
                }
            }

            // While loading, the rows list is empty, so the spinner appears alone below the
            // header.
            if (loading) item { CircularProgressIndicator(Modifier.padding(16.dp), color = BluePrimary) }
            loadError?.let { item { LoadErrorCard(it) } }
            // The empty message needs a finished, error-free load, so it never shows during a
            // fetch or beside a load error.
            if (customer != null && !loading && loadError == null && rows.isEmpty()) {
                item {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SuccessTint)) {
                        Text(
                            tr("该客户无待收欠款 → 无可收款项", "No outstanding docs → nothing to receive"),
                            style = MaterialTheme.typography.bodySmall, color = Success, modifier = Modifier.padding(12.dp),
                        )
                    }
                }
            }

            // Rows are addressed by index; the index and the whole list go to ReceiptRowContent so
            // it can address this row.
            items(rows.size) { i ->
                val r = rows[i]
                // Uses the raw parsed value, not the rounded amountOf, so the warning text can
                // differ slightly from the invalid check near the limits.
                val amtNum = r.amount.toDoubleOrNull() ?: 0.0
                // 录入金额：>0 且 ≤ 该单欠款
                val over = r.checked && (amtNum <= 0.0 || amtNum > r.k.outstanding + 0.001)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Column(Modifier.padding(10.dp)) {
                        // Tick box, document, balance and (once ticked) the amount to receive.
                        ReceiptRowContent(r, i, rows)
                        // Unticked rows never show a warning, whatever text their amount holds.
                        if (r.checked) {
                            if (over) {
                                // Zero, negative or unparseable input gets the "> 0" message; any
                                // other failure shows the document's outstanding as the cap.
                                Text(
                                    if (amtNum <= 0.0) tr("金额需大于 0", "Amount must be > 0")
                                    else "${tr("不得超过欠款", "Cannot exceed due")} ${Money.format2(r.k.outstanding)}",
                                    color = Danger, style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(start = 40.dp),
                                )
                            }
                        }
                    }
                }
            }

            // The save error is also passed to PaymentDialog, so it appears both in the dialog and
            // at the end of the list.
            error?.let { item { ErrorCard(it) } }
            // Extra space after the last item so it is not flush against the bottom bar.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}
