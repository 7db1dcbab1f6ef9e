/*
 * Loads one DocType's documents for a list screen and narrows them by keyword, customer and date
 * period, all held in Compose state that the UI reads and writes. load() cancels any running load,
 * then fetches drafts and the document list with the trimmed keyword. Drafts are filtered locally
 * by keyword and customer only. Listed documents go through matches(), which checks the customer
 * code and the bounds from range().
 */
package com.galvalia.kaidan.ui.doclist

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 单据列表逻辑: 关键词检索 + 客户过滤 + 日期检索 + 自定义区间.
 * 日期检索在本地按 docDate 筛选.
 */
class DocListViewModel(
    private val container: AppContainer,
    val type: DocType
) : ViewModel() {

    var docs by mutableStateOf<List<SalesDoc>>(emptyList())
        private set
    var drafts by mutableStateOf<List<SalesDoc>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** 关键词检索 */
    var query by mutableStateOf("")
    /** 日期检索区间 */
    var period by mutableStateOf(DatePeriod.ALL)
    /**
     * Used only when period is CUSTOM; a null bound leaves that side open.
     */
    var customFrom: LocalDate? by mutableStateOf(null)
    var customTo: LocalDate? by mutableStateOf(null)
    /** 客户过滤 (null = 全部) */
    var customer: Customer? by mutableStateOf(null)

    /**
     * Holds the running load so that a newer load() can cancel it.
     */
    private var job: Job? = null

    suspend fun searchCustomers(q: String) = container.repository.searchCustomers(q)

    /** 当前生效的自然周期, null 表示不限. */
    fun range(): Pair<LocalDate?, LocalDate?> {
        val today = LocalDate.now()
        return when (period) {
            DatePeriod.ALL -> null to null
            DatePeriod.TODAY -> today to today
            // Six days back plus today gives seven days, both ends inclusive.
            DatePeriod.LAST_7 -> today.minusDays(6) to today
            DatePeriod.THIS_MONTH -> today.withDayOfMonth(1) to today
            DatePeriod.LAST_MONTH -> {
                // On the 15th, firstThis is the 1st of this month, so the range runs from the 1st
                // of last month to the day before firstThis.
                val firstThis = today.withDayOfMonth(1)
                firstThis.minusMonths(1) to firstThis.minusDays(1)
            }
            DatePeriod.CUSTOM -> customFrom to customTo
        }
    }

    /** 单据是否落在当前客户过滤与日期检索区间内. */
    private fun matches(d: SalesDoc): Boolean {
        customer?.let { c ->
            if (!d.customerCode.equals(c.code, ignoreCase = true)) return false
        }
        val (from, to) = range()
        // With no bounds, a document passes without parsing its docDate.
        if (from == null && to == null) return true
        // Only the first 10 characters are parsed as an ISO date; a document whose date fails to
        // parse is dropped once any bound is set.
        val date = runCatching { LocalDate.parse(d.docDate.take(10)) }.getOrNull() ?: return false
        if (from != null && date.isBefore(from)) return false
        if (to != null && date.isAfter(to)) return false
        return true
    }

    fun load() {
        // Cancelling first stops an older, slower query from overwriting newer results.
        job?.cancel()
        job = viewModelScope.launch {
            loading = true
            val q = query.trim()
            drafts = container.repository.drafts(type).filter {
                q.isEmpty() || it.customerName.contains(q, true) || it.ref.contains(q, true) || it.customerCode.contains(q, true)
            }.let { list ->
                customer?.let { c -> list.filter { it.customerCode.equals(c.code, true) } } ?: list
            }
            // On failure, docs keeps its previous contents and only error changes.
            container.repository.listDocs(type, q)
                .onSuccess { list -> docs = list.filter { matches(it) }; error = null }
                .onFailure { error = it.message ?: tr("读取失败", "Failed to load") }
            loading = false
        }
    }
}
