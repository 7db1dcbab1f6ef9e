/*
 * Holds the dashboard's state as Compose snapshot state that the UI reads directly. Creating it
 * starts a load of the location and agent lists plus a year of sales rows. Every later view is a
 * filter over those cached rows. Changing period or scope triggers no reload, since selected()
 * reapplies both on each call.
 */
package com.galvalia.kaidan.ui.dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.CodeName
import com.galvalia.kaidan.data.model.SaleRow
import com.galvalia.kaidan.util.tr
import java.time.LocalDate
import kotlinx.coroutines.launch

class DashboardViewModel(private val container: AppContainer) : ViewModel() {

    var rows by mutableStateOf<List<SaleRow>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var progress by mutableStateOf(""); private set
    var error by mutableStateOf<String?>(null); private set
    /**
     * Zero until a load succeeds, then the wall-clock epoch milliseconds of the last successful
     * load.
     */
    var loadedAt by mutableStateOf(0L); private set
    var locations by mutableStateOf<List<CodeName>>(emptyList()); private set
    var agents by mutableStateOf<List<CodeName>>(emptyList()); private set

    // View controls.
    var period by mutableStateOf(Period.MONTH)
    var scope by mutableStateOf<Scope>(Scope.All)
    var byAmount by mutableStateOf(false)

    init { load() }

    fun load() {
        // A load already running makes this a no-op, so repeated calls never start overlapping
        // fetches.
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            val repo = container.repository
            // Master data first, then a year of sales.
            locations = repo.locations()
            agents = repo.agents()
            // The one-year window starts earliest of all periods, so these rows cover any period
            // the user can pick without refetching.
            val yearStart = Period.Y1.range().start
            repo.salesData(yearStart) { collected, total ->
                progress = if (total > 0) tr("已读 $collected / $total 张单", "Read $collected of $total documents")
                else tr("已读 $collected 张单", "Read $collected documents")
            }.onSuccess {
                // Rows and load time change only on success, so a failed reload keeps the previous
                // rows and sets the error instead.
                rows = it
                loadedAt = System.currentTimeMillis()
            }.onFailure { error = it.message ?: tr("读取失败", "Failed to load") }
            loading = false
        }
    }

    /** Whether a row falls inside the current scope. */
    fun inScope(r: SaleRow): Boolean = when (val s = scope) {
        Scope.All -> true
        is Scope.Location -> r.location.equals(s.code, true)
        is Scope.Agent -> r.agent.equals(s.code, true)
        is Scope.App -> seriesOf(r.docNo) == s.series
        Scope.NotApp -> seriesOf(r.docNo).isEmpty()
    }

    /** Rows inside the chosen period and scope. */
    fun selected(): List<SaleRow> {
        val range = period.range()
        return rows.filter { r ->
            val d = runCatching { LocalDate.parse(r.docDate) }.getOrNull()
            d != null && d in range && inScope(r)
        }
    }

    /** Human name for a scope. */
    fun scopeLabel(s: Scope = scope): String = when (s) {
        Scope.All -> tr("全店", "Whole shop")
        is Scope.Location -> tr("店面 ", "Store ") + s.code +
            (locations.firstOrNull { it.code.equals(s.code, true) }?.name?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
        is Scope.Agent -> {
            // Name from the agent list; omitted when blank or equal to the code.
            val name = agents.firstOrNull { it.code.equals(s.code, true) }?.name?.trim()
                ?.takeIf { it.isNotBlank() && !it.equals(s.code, true) }
            "Agent " + s.code + (name?.let { " · $it" } ?: "")
        }
        is Scope.App -> "App " + s.series
        Scope.NotApp -> tr("AutoCount 电脑开单", "Keyed in AutoCount")
    }
}
