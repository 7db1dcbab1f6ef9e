/*
 * Shows a searchable, filterable list of sales documents of one type, with that type's local
 * drafts above them. The screen owns only the open or closed state of its menus and dialogs, while
 * the query, period, custom range, customer, loading flag, error, drafts and docs are all read
 * from and written to DocListViewModel. Filter controls write to the view model, and two
 * LaunchedEffects keyed on those values call load(). Changing the query cancels the previous
 * effect's coroutine, including its 300 ms delay, so only the last edit in a burst of typing
 * reloads. Both effects also run on first composition.
 */
package com.galvalia.kaidan.ui.doclist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.ui.common.SearchPickerDialog
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.delay

/**
 * List screen for documents of [type]: a search field, period and customer filter chips,
 * a summary line, local drafts and the loaded documents in an adaptive grid.
 * The FAB starts a new doc via [onNew]; tapped documents / drafts go to [onOpen] /
 * [onOpenDraft].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocListScreen(
    container: AppContainer,
    type: DocType,
    onBack: () -> Unit,
    onNew: () -> Unit,
    onOpen: (SalesDoc) -> Unit,
    onOpenDraft: (SalesDoc) -> Unit = {}
) {
    // The key gives each DocType its own view model within the same store owner, because an
    // unkeyed call would hand every type the instance first built for whichever type came first.
    // The factory runs only when no view model exists yet for that key.
    val vm: DocListViewModel = viewModel(key = "list-${type.name}", factory = viewModelFactory {
        initializer { DocListViewModel(container, type) }
    })

    // Menu / dialog visibility, kept across configuration changes.
    var showPeriod by rememberSaveable { mutableStateOf(false) }
    // When true, the date-range dialog at the bottom of the screen is composed.
    var showRange by rememberSaveable { mutableStateOf(false) }
    var showCustomer by rememberSaveable { mutableStateOf(false) }

    // Reload whenever the period, range or customer filter changes, and once on entry.
    LaunchedEffect(vm.period, vm.customFrom, vm.customTo, vm.customer) { vm.load() }
    // Debounce the doc-no / customer text box so we don't refetch on every keystroke.
    LaunchedEffect(vm.query) { if (vm.query.isNotEmpty()) delay(300); vm.load() }

    // The top bar title is built from the type's label in both languages, and the floating button
    // uses the type's own fabLabel.
    Scaffold(
        topBar = { BlueTopBar(tr("${type.label}列表", "${type.label} List"), onBack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(type.fabLabel) }, icon = {},
                onClick = onNew,
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Each edit writes straight to vm.query, and the keyed effect above turns that write
            // into a debounced reload.
            OutlinedTextField(
                value = vm.query, onValueChange = { vm.query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                placeholder = { Text(tr("搜索单号 / 客户", "Search doc no / customer")) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (vm.query.isNotEmpty()) {
                        // Clearing sets the query to empty, so the effect reloads at once without
                        // the delay.
                        IconButton(onClick = { vm.query = "" }) { Icon(Icons.Default.Close, null) }
                    }
                },
                singleLine = true, colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface
                )
            )

            // Filter row: date period dropdown + customer picker. The doc-no / customer-text
            // search lives in the box above.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The Box wraps the chip and its DropdownMenu together so the menu is placed
                // against the chip.
                Box {
                    // For CUSTOM, a missing bound shows as "…", so a range with only a start reads
                    // "start – …".
                    val periodLabel = when (vm.period) {
                        DatePeriod.ALL -> tr("全部日期", "All dates")
                        DatePeriod.TODAY -> tr("今天", "Today")
                        DatePeriod.LAST_7 -> tr("最近 7 天", "Last 7 days")
                        DatePeriod.THIS_MONTH -> tr("本月", "This month")
                        DatePeriod.LAST_MONTH -> tr("上个月", "Last month")
                        DatePeriod.CUSTOM -> {
                            val f = vm.customFrom?.let(Dates::date) ?: "…"
                            val t = vm.customTo?.let(Dates::date) ?: "…"
                            "$f – $t"
                        }
                    }
                    // The chip shows as selected for every period except ALL, including CUSTOM.
                    FilterChip(
                        selected = vm.period != DatePeriod.ALL,
                        onClick = { showPeriod = true },
                        label = { Text(periodLabel) },
                        leadingIcon = { Icon(Icons.Default.DateRange, null, modifier = Modifier.size(16.dp)) }
                    )
                    DropdownMenu(expanded = showPeriod, onDismissRequest = { showPeriod = false }) {
                        // CUSTOM is left out of this list because choosing it needs the range
                        // dialog. Each entry sets the period directly, and the effect then
                        // reloads.
                        listOf(
                            DatePeriod.ALL to tr("全部日期", "All dates"),
                            DatePeriod.TODAY to tr("今天", "Today"),
                            DatePeriod.LAST_7 to tr("最近 7 天", "Last 7 days"),
                            DatePeriod.THIS_MONTH to tr("本月", "This month"),
                            DatePeriod.LAST_MONTH to tr("上个月", "Last month")
                        ).forEach { (p, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { vm.period = p; showPeriod = false })
                        }
                        // Only the menu and dialog flags change here, so the period stays as it
                        // was until the range dialog is confirmed.
                        DropdownMenuItem(
                            text = { Text(tr("自定义区间…", "Custom range…")) },
                            onClick = { showPeriod = false; showRange = true }
                        )
                    }
                }
                // With weight(1f, fill = false), a long customer label can shrink into the space
                // left in the Row without the chip stretching when the label is short. The
                // trailing close icon sets the customer to null, which is also an effect key, so
                // clearing reloads.
                FilterChip(
                    selected = vm.customer != null,
                    onClick = { showCustomer = true },
                    label = {
                        val c = vm.customer
                        Text(
                            when {
                                // The label depends on whether a customer is set and whether its
                                // name is blank.
                                c == null -> tr("选择客户", "Customer")
                                // A customer with a null or blank name shows its code alone,
                                // rather than "code · " with nothing after the separator.
                                c.name.isNullOrBlank() -> c.code
                                else -> "${c.code} · ${c.name}"
                            }
                        )
                    },
                    modifier = Modifier.weight(1f, fill = false),
                    leadingIcon = { Icon(Icons.Default.Person, null, modifier = Modifier.size(16.dp)) },
                    trailingIcon = if (vm.customer != null) {
                        { Icon(Icons.Default.Close, null, modifier = Modifier.size(16.dp).clickable { vm.customer = null }) }
                    } else null
                )
            }

            // The bar sits between the filters and the summary and takes no space when not
            // loading.
            if (vm.loading) LinearProgressIndicator(Modifier.fillMaxWidth())

            // Summary line: count + non-voided subtotal. Hidden when the list is empty.
            if (vm.docs.isNotEmpty()) {
                // The count includes voided docs but the total does not. For example, three docs
                // of 10, 20 and 5 with the 5 voided read "3 docs, total" of 30.
                val total = vm.docs.filterNot { it.voided }.sumOf { it.total }
                Text(
                    tr("共 ${vm.docs.size} 张，合计 ${Money.rm(total)}（不含作废）",
                        "${vm.docs.size} docs, total ${Money.rm(total)} (excl. void)"),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                )
            }

            // Cards at least 340dp wide, as many columns as fit.
            Box(Modifier.weight(1f)) {
                // Adaptive cells fit as many 340dp-minimum columns as the width minus padding
                // allows. On an 800dp-wide screen, 768dp remain, which gives two columns. The 96dp
                // bottom padding lets the last card scroll clear of the floating button.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 340.dp),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Error message spanning the full width.
                    vm.error?.let { err ->
                        item(span = { GridItemSpan(maxLineSpan) }) { ErrorItem(err) }
                    }

                    // Local drafts of this type, listed above the documents.
                    if (vm.drafts.isNotEmpty()) {
                        // The header repeats the draft count taken from the view model.
                        item(span = { GridItemSpan(maxLineSpan) }) { DraftsHeader(vm) }
                        // The "draft-" prefix keeps draft keys apart from the docNo keys below,
                        // because keys must be unique across the whole grid.
                        items(vm.drafts, key = { "draft-${it.draftId}" }) { draft ->
                            DraftItem(draft, onOpenDraft)
                        }
                        // The "Documents" header only separates the two groups. With no drafts,
                        // the docs appear without any header.
                        if (vm.docs.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) { DocsHeader() }
                        }
                    }

                    // Empty state, spanning the full width.
                    if (!vm.loading && vm.error == null && vm.docs.isEmpty() && vm.drafts.isEmpty()) {
                        // Whitespace-only text does not count as a filter here, because isNotBlank
                        // is used, even though the raw query is what gets passed to load.
                        val filtered = vm.query.isNotBlank() || vm.period != DatePeriod.ALL || vm.customer != null
                        // The hint only appears once loading has finished without an error and
                        // both lists are empty, so it never flashes during a fetch.
                        item(span = { GridItemSpan(maxLineSpan) }) { EmptyHint(filtered) }
                    }

                    // Docs are keyed by docNo, so two loaded docs sharing a number would break the
                    // grid's unique-key rule.
                    items(vm.docs, key = { it.docNo }) { d -> DocItem(d, onOpen) }
                }
            }
        }
    }

    // Customer picker; picking sets the filter and closes, and the LaunchedEffect above reloads.
    if (showCustomer) {
        // Customer search is delegated to the view model, and results are keyed by code. Row text
        // always shows "code · name", unlike the chip, which drops a blank name.
        SearchPickerDialog(
            title = tr("按客户筛选", "Filter by customer"),
            hint = tr("搜索客户代码 / 名称", "Search customer code / name"),
            onSearch = { q -> vm.searchCustomers(q) },
            itemKey = { it.code },
            onDismiss = { showCustomer = false },
            onPick = { vm.customer = it; showCustomer = false }
        ) { c -> Text("${c.code} · ${c.name}") }
    }

    // Custom date-range picker; confirming with a start date switches to DatePeriod.CUSTOM.
    if (showRange) {
        // The state is remembered inside this if-branch, so it is forgotten when the dialog
        // closes, and each reopening starts with no selection.
        val st = rememberDateRangePickerState()
        // Dismissing or cancelling only closes the dialog, so every filter stays as it was.
        DatePickerDialog(
            onDismissRequest = { showRange = false },
            confirmButton = {
                TextButton(onClick = {
                    /** Compose DateRangePicker uses UTC midnight millis for selection. */
                    fun day(ms: Long?): LocalDate? =
                        ms?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }

                    val from = day(st.selectedStartDateMillis)
                    if (from != null) {
                        // The range bounds are written before the period. All three writes happen
                        // in the same click, so the effect sees the final values together.
                        vm.customFrom = from
                        // Picking only a start makes a one-day range, with the end equal to the
                        // start.
                        vm.customTo = day(st.selectedEndDateMillis) ?: from
                        // Setting the period last switches the label and chip to the custom range
                        // just chosen.
                        vm.period = DatePeriod.CUSTOM
                    }
                    showRange = false
                }) { Text(tr("确定", "OK")) }
            },
            dismissButton = { TextButton(onClick = { showRange = false }) { Text(tr("取消", "Cancel")) } }
        ) {
            // The dialog content is a column, and weight(1f) lets the picker take the height left
            // beside the buttons.
            DateRangePicker(state = st, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Error text is shown in the theme's error colour, spanning the full grid width.
 */
@Composable
private fun ErrorItem(err: String) =
    Text(err, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))

/**
 * The drafts header uses the secondary colour to match the secondaryContainer colour of the draft
 * cards.
 */
@Composable
private fun DraftsHeader(vm: DocListViewModel) =
    Text(tr("草稿（${vm.drafts.size}）", "Drafts (${vm.drafts.size})"), fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.secondary)

@Composable
private fun DocsHeader() = Text(tr("单据", "Documents"), fontWeight = FontWeight.Bold)

/** A draft card; the draft is named by customer (or "no customer") and its saved time. */
@Composable
private fun DraftItem(draft: SalesDoc, onOpenDraft: (SalesDoc) -> Unit) {
    // Tapping a draft passes it unchanged to onOpenDraft. The secondaryContainer colour sets
    // drafts apart from the surface-coloured doc cards.
    Card(Modifier.fillMaxWidth().clickable { onOpenDraft(draft) },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(Modifier.padding(12.dp)) {
            // A blank customer name falls back to a "no customer" label, and long names are cut to
            // one line.
            Text(draft.customerName.ifBlank { tr("（未选客户）", "(no customer)") }, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The draft's createdAt is shown as date and time, followed by its line count and
            // total.
            Text("${tr("草稿", "Draft")} · ${Dates.dateTime(draft.createdAt)} · ${draft.lines.size} ${tr("项", "items")} · ${Money.rm(draft.total)}",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The filtered flag only changes the wording, telling "nothing matches" apart from "nothing exists
 * yet".
 */
@Composable
private fun EmptyHint(filtered: Boolean) = Text(
    if (filtered) tr("没有符合条件的单据", "No documents match the filters")
    else tr("还没有单据，点 + 新建", "No documents yet. Tap the button to make one."),
    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 24.dp))

/** A document card: number, date, customer, total and its upload / void state. */
@Composable
private fun DocItem(d: SalesDoc, onOpen: (SalesDoc) -> Unit) {
    // Tapping a card hands the whole SalesDoc to onOpen.
    Card(Modifier.fillMaxWidth().clickable { onOpen(d) },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the doc number all spare width, which pushes the total to the
                // right edge.
                Text(d.docNo, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(Money.rm(d.total), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            }
            // The date and customer share one line that ends in an ellipsis when it is too long.
            Text("${Dates.date(d.docDate)} · ${d.customerName}", style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only the first matching state is shown, in the order voided, failed, pending, then
            // receipt pending. A voided doc that also failed to upload reads only "Voided".
            val state = when {
                d.voided -> tr("已作废", "Voided")
                d.isFailed -> tr("上传失败", "Upload failed")
                d.isPending -> tr("待上传", "Waiting to upload")
                d.receiptPending -> tr("收款待上传", "Payment waiting to upload")
                else -> null
            }
            // A doc with none of these states shows no status line at all.
            state?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium) }
        }
    }
}
