package com.galvalia.kaidan.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.ui.common.ErrorCard
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr

/** Series of an app-made number ("CS-A-00042" or "CS-00042-A"); "" for numbers made elsewhere. */
internal fun seriesOf(docNo: String): String {
    val p = docNo.split('-')
    if (p.size != 3) return ""
    fun seq(s: String) = s.length >= 5 && s.all(Char::isDigit)
    return when {
        seq(p[2]) -> p[1]
        seq(p[1]) -> p[2]
        else -> ""
    }
}

/** Sales of the chosen period and scope: totals, a trend by day or month, and the top products. */
@Composable
fun DashboardScreen(container: AppContainer, onBack: () -> Unit) {
    val vm: DashboardViewModel = viewModel(factory = viewModelFactory { initializer { DashboardViewModel(container) } })
    val sel = vm.selected()
    // Periods up to a month trend by day, longer ones by month.
    val byMonth = vm.period >= Period.M3
    val buckets = sel.groupBy { it.docDate.take(if (byMonth) 7 else 10) }.toSortedMap()
        .map { (k, v) -> Bucket(k, v.sumOf { it.total }) }
    val products = sel.flatMap { it.lines }.groupBy { it.itemCode }
        .map { (code, ls) -> Product(code, ls.first().description, ls.first().uom, ls.sumOf { it.qty }, ls.sumOf { it.amount }) }
        .sortedByDescending { if (vm.byAmount) it.amount else it.qty }.take(10)
    val scopes = listOf(Scope.All, Scope.NotApp) +
        vm.rows.map { seriesOf(it.docNo) }.filter { it.isNotEmpty() }.distinct().map { Scope.App(it) } +
        vm.locations.map { Scope.Location(it.code) } + vm.agents.map { Scope.Agent(it.code) }

    Scaffold(topBar = {
        BlueTopBar(tr("销售报表", "Sales dashboard"), onBack, actions = {
            IconButton(onClick = vm::load, enabled = !vm.loading) { Icon(Icons.Filled.Refresh, tr("刷新", "Refresh")) }
        })
    }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Chips(Period.entries, vm.period, { it.label }) { vm.period = it } }
            item { Chips(scopes, vm.scope, { vm.scopeLabel(it) }) { vm.scope = it } }
            if (vm.loading) item {
                Column {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(vm.progress, style = MaterialTheme.typography.bodySmall)
                }
            }
            vm.error?.let { item { ErrorCard(it) } }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text("${vm.period.label} · ${vm.scopeLabel()}", style = MaterialTheme.typography.bodySmall)
                        Text(Money.rm(sel.sumOf { it.total }), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Text(tr("${sel.size} 张单", "${sel.size} documents"), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            val top = buckets.maxOfOrNull { it.amount }?.takeIf { it > 0 } ?: 1.0
            items(buckets, key = { "b" + it.label }) { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(b.label, Modifier.width(96.dp), style = MaterialTheme.typography.bodySmall)
                    Box(Modifier.weight(1f).height(14.dp)) {
                        Box(Modifier.fillMaxHeight().fillMaxWidth((b.amount / top).toFloat().coerceIn(0f, 1f)).background(MaterialTheme.colorScheme.primary))
                    }
                    Text(Money.format(b.amount), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("畅销商品", "Top products"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    FilterChip(vm.byAmount, { vm.byAmount = !vm.byAmount }, { Text(tr("按金额", "By amount")) })
                }
            }
            items(products, key = { "p" + it.code }) { p ->
                Row {
                    Column(Modifier.weight(1f)) {
                        Text(p.code, fontWeight = FontWeight.SemiBold)
                        Text(p.name, style = MaterialTheme.typography.bodySmall)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(Money.format(p.amount))
                        Text("${Money.format(p.qty)} ${p.uom}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/** One row of filter chips; the chosen one is selected. */
@Composable
private fun <T> Chips(all: List<T>, chosen: T, label: (T) -> String, onPick: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        all.forEach { FilterChip(it == chosen, { onPick(it) }, { Text(label(it)) }) }
    }
}
