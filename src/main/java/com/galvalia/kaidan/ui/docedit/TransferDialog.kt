/*
 * Shows a two-step Compose dialog that copies the remaining quantities of another document into
 * the one being edited through the view model. The states type, docs, picked, lines, sel and err
 * drive two LaunchedEffect loads. Changing type reloads the source list, and setting picked loads
 * that document's lines and ticks all of them. The selection map holds each ticked line's quantity
 * as text. On every recomposition, selectedLines and invalid are derived from it, and they decide
 * whether the confirm button is enabled and what it sends.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.data.model.XferDoc
import com.galvalia.kaidan.data.model.XferLine
import com.galvalia.kaidan.data.model.XferType
import com.galvalia.kaidan.util.plain
import com.galvalia.kaidan.util.tr

/** Pull other documents' remaining quantities into this one via [DocEditViewModel.addTransfer].
 * Two steps: first pick the transfer type and the source document, then choose ALL or only some
 * of its remaining lines (optionally lowering a quantity for a partial transfer). */
@Composable
fun TransferDialog(vm: DocEditViewModel, onDismiss: () -> Unit) {
    // The list of transfer types decides which chips are offered and which type is used first.
    val types = vm.transferTypes
    // With no types the dialog asks to close and draws nothing. The types.first() call below
    // depends on this early return.
    if (types.isEmpty()) { onDismiss(); return }

    /** STEP 1 — which transfer type + which source document. */
    var type by remember { mutableStateOf(types.first()) }
    // A null value means the list is loading and shows the spinner. A failed load stores an empty
    // list, so the spinner stops while the error text shows.
    var docs by remember { mutableStateOf<List<XferDoc>?>(null) }   // null = loading
    var err by remember { mutableStateOf<String?>(null) }
    /** STEP 2 — the picked document; switches the dialog to its remaining lines. */
    var picked by remember { mutableStateOf<XferDoc?>(null) }
    // This is reset to null both when a document is picked and on Back, so a new document never
    // briefly shows the previous one's lines.
    var lines by remember { mutableStateOf<List<XferLine>?>(null) }   // null = loading balances
    // Line seq → chosen qty (decimal text). Presence == the line is ticked.
    val sel = remember { mutableStateMapOf<Int, String>() }

    // Step 1 load, re-keyed on the type.
    LaunchedEffect(type) {
        // Clearing both values first brings back the spinner and drops an error from the
        // previously chosen type before the new request returns.
        docs = null; err = null
        // The result is handled as a Result: success stores the list, and failure stores an empty
        // list plus the exception message.
        vm.transferSources(type)
            .onSuccess { docs = it }
            .onFailure { docs = emptyList(); err = it.message }
    }
    // Step 2 load when a document is picked. Pre-ticks EVERY line at its full remaining quantity —
    // i.e. the "All" state; the operator lowers a quantity or unticks lines for a partial transfer.
    LaunchedEffect(picked) {
        // When picked is null, either at the start or after Back, nothing is loaded.
        val d = picked ?: return@LaunchedEffect
        // The selection is cleared because its keys are line seq numbers, and two documents can
        // share the same seq values.
        lines = null; err = null; sel.clear()
        vm.transferLines(d)
            .onSuccess { lns -> lines = lns; lns.forEach { sel[it.seq] = plain(it.remaining) } }
            .onFailure { lines = emptyList(); err = it.message }
    }

    // Typed quantity of a line; 0 when unticked or not a number.
    fun qtyOf(l: XferLine): Double = sel[l.seq]?.toDoubleOrNull() ?: 0.0

    // The two filters below are recomputed on every recomposition, so typing in a quantity field
    // immediately updates the button and the error text.
    val lns = lines.orEmpty()
    // Ticked lines with a quantity above 0 — these are transferred on confirm.
    val selectedLines = lns.filter { it.seq in sel && qtyOf(it) > 0.0 }
    // Ticked lines whose quantity is 0 or less, or more than what is left.
    val invalid = lns.filter { l -> l.seq in sel && (qtyOf(l) <= 0.0 || qtyOf(l) > l.remaining + 1e-9) }

    // The title, body and both buttons all switch on whether a document has been picked.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            if (picked == null) Text(tr("从单据转入", "Transfer from"))
            else Column {
                // Type and number of the picked document.
                Text(XferType.label(picked!!.type), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall)
                // Here picked is non-null, because this is the else branch of the picked == null
                // test.
                Text(picked!!.docNo, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Step 1 shows the customer, the type chips and the source documents. Step 2 shows
                // the picked document's lines.
                if (picked == null) {
                    // The customer whose documents are listed.
                    Text(tr("客户：", "Customer: ") + (vm.customer?.name ?: "-"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // One chip per transfer type; picking one reloads the document list.
                    if (types.size > 1) Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Setting type re-keys LaunchedEffect(type), which clears the list and
                        // fetches the sources for the new type.
                        types.forEach { t -> FilterChip(selected = t == type, onClick = { type = t }, label = {
                            Text(XferType.label(t))
                        }) }
                    }
                    // A load error is shown above the list, and the list that follows is then
                    // empty.
                    err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    val ds = docs
                    when {
                        // The value ds is null only between the start of a load and its result.
                        ds == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp))
                            Text(tr("正在读取 AutoCount…", "Reading AutoCount…"), style = MaterialTheme.typography.bodySmall)
                        }
                        // The "nothing left" text appears only for an empty list without an error.
                        // A failed load goes to the else branch and shows an empty list under the
                        // error.
                        ds.isEmpty() && err == null -> Text(
                            tr("这个客户没有还没转完的${XferType.label(type)}。", "This customer has no ${XferType.label(type)} with anything left to transfer."),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        else -> LazyColumn(Modifier.heightIn(max = 380.dp)) {
                            // One source document; tapping it opens its remaining lines.
                            items(ds, key = { it.docKey }) { d ->
                                Column(Modifier.fillMaxWidth().clickable { picked = d }.padding(horizontal = 4.dp, vertical = 6.dp)) {
                                    Text(d.docNo, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                                    Text(XferType.label(d.type), style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                } else {
                    // An error in step 2 can only come from the line load.
                    err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    val ls = lines
                    when {
                        // The spinner shows while the lines are null, which lasts from the pick
                        // until the load result arrives.
                        ls == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp))
                            Text(tr("正在读取剩下的数量…", "Reading what is left…"), style = MaterialTheme.typography.bodySmall)
                        }
                        // An empty result with an error matches none of these branches, so only
                        // the error text is shown.
                        ls.isEmpty() && err == null -> Text(
                            tr("${picked!!.docNo} 已经没有可以转的商品。", "${picked!!.docNo} has nothing left to transfer."),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        ls.isNotEmpty() -> {
                            Row(Modifier.fillMaxWidth().clickable {
                                    // Tapping when every line is ticked unticks all of them.
                                    // Otherwise only the missing lines are added at their full
                                    // remaining quantity, and typed quantities are kept. For
                                    // example, with 3 lines where one is ticked at "1", a tap adds
                                    // the other two and leaves "1" in place. Comparing sizes works
                                    // because sel only ever holds seqs from ls after the clear on
                                    // pick.
                                    if (sel.size == ls.size) sel.clear()
                                    else ls.forEach { l -> if (l.seq !in sel) sel[l.seq] = plain(l.remaining) } },
                                verticalAlignment = Alignment.CenterVertically) {
                                // The checkbox runs the same toggle as the row, so tapping either
                                // one gives the same result.
                                Checkbox(checked = sel.size == ls.size,
                                    onCheckedChange = { on -> if (on) ls.forEach { l -> if (l.seq !in sel) sel[l.seq] = plain(l.remaining) } else sel.clear() })
                                Text(tr("全部（整张转入）", "All (whole document)"), fontWeight = FontWeight.SemiBold)
                            }
                            Text(tr("可只勾选部分商品，或改小数量；没转的部分留在 ${picked!!.docNo}。",
                                    "Tick only some lines or lower a quantity; the rest stays open on ${picked!!.docNo}."),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                                // One remaining line; tapping the row ticks or unticks it, and the qty
                                // field appears only while ticked. Inputs stay decimal text so a typed "." survives.
                                items(ls, key = { it.seq }) { l ->
                                    val ticked = l.seq in sel
                                    // A line with no ticked entry in sel gets no quantity field
                                    // and counts as zero.
                                    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)) {
                                        Row(
                                            Modifier.fillMaxWidth().clickable { if (ticked) sel.remove(l.seq) else sel[l.seq] = plain(l.remaining) },
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // Passing null for onCheckedChange keeps this checkbox
                                            // from handling taps itself, so the row's click is the
                                            // only toggle.
                                            Checkbox(ticked, null)   // display-only — the Row toggles it
                                            Column(Modifier.weight(1f)) {
                                                Text("${l.itemCode} · ${l.description}", maxLines = 1, overflow = TextOverflow.Ellipsis,
                                                    style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                                                Text("${tr("剩", "Left")} ${plain(l.remaining)}",
                                                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                            }
                                        }
                                        // The field shows the stored text directly, so partial
                                        // input such as "2." is kept as typed.
                                        if (ticked) OutlinedTextField(sel[l.seq] ?: "", {
                                            // Edits that do not match QTY_INPUT are dropped, so
                                            // the field keeps its previous text. "12.5", ".25" and
                                            // "" are accepted, while "1.23456" and "-1" are
                                            // rejected. An empty or "." entry parses to 0, so its
                                            // line is listed as invalid.
                                            if (it.matches(QTY_INPUT)) sel[l.seq] = it
                                        }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                                            textStyle = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                            // For example, with 3 left, "3" passes and "3.1" or "0" shows this
                            // message and disables the confirm button.
                            if (invalid.isNotEmpty()) Text(tr("数量要大于 0，而且不能超过剩下的数量。", "Quantity must be more than 0 and not more than what is left."),
                                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        // Back to the document list on step 2, cancel on step 1.
        dismissButton = { TextButton(onClick = {
            if (picked != null) { picked = null; lines = null; err = null }   // back to the document list
            else onDismiss()
        }) {
            // The label follows the same picked test as the click handler.
            Text(if (picked != null) tr("← 返回单据", "← Back") else tr("取消", "Cancel"))
        } },
        confirmButton = {
            picked?.let { d ->
                Button(enabled = selectedLines.isNotEmpty() && invalid.isEmpty(), onClick = {
                    // Every ticked line with a quantity above 0 is transferred at its typed qty.
                    vm.addTransfer(d, selectedLines.map { l -> l to qtyOf(l) })
                    onDismiss()
                }) {
                    val n = selectedLines.size
                    // The count is shown only for two or more lines. A count of zero never reaches
                    // this point enabled, because the button is disabled then.
                    Text(if (n <= 1) tr("转入", "Transfer") else tr("转入 ${n} 项", "Transfer $n items"))
                }
            }
        },
    )
}

/** Accepted quantity input: a decimal with one dot and at most 4 decimal places. */
private val QTY_INPUT = Regex("""^\d*\.?\d{0,4}$""")
