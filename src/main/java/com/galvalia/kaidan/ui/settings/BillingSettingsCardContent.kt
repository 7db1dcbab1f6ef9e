/*
 * Renders one settings row inside a caller's column: a bilingual title and hint on the left and a
 * Switch on the right, both bound to a single local boolean seeded from container.prefs.multiUom.
 * Tapping the row or the switch flips that boolean and writes the new value straight back to
 * prefs, so the screen and the stored setting stay in step.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.util.tr
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.settings.AppPrefs

/**
 * 「开单」设置卡片正文：多单位（Multi-UOM）开关，状态存入 prefs.multiUom。
 */
internal class BillingSettingsCardContent(private val container: AppContainer) {

    /**
     * Declared as an operator extension on ColumnScope, so the card is drawn by invoking the
     * instance inside a column's content block.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Prefs are read only on first composition, so a change made elsewhere is not shown until
        // this leaves and re-enters composition.
        var mu by remember { mutableStateOf(container.prefs.multiUom) }
        Row(modifier = Modifier.fillMaxWidth().clickable {
            // 整行可点，切换开关
            mu = !mu; container.prefs.multiUom = mu
        }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column all width left after the switch, so the long hint wraps
            // rather than pushing the switch aside.
            Column(modifier = Modifier.weight(1f)) {
                Text(tr("多单位 (Multi-UOM)", "Multiple units (Multi-UOM)"), fontWeight = FontWeight.SemiBold)
                Text(
                    tr(
                        "AutoCount 有开多单位模块才打开：商品可按 PCS / BOX / CTN 等单位开单，价格照该单位，扫箱子条码按箱加入。打开后按「同步」读取商品的单位（第一次较久）。",
                        "Only when AutoCount has the Multi-UOM module: bill items in PCS / BOX / CTN…, with the price of that unit; a box barcode adds a box. After switching on, tap Sync to read the items' units (the first time takes longer).",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Same two-step update as the row click, with local state first for recomposition and
            // then prefs for persistence.
            Switch(checked = mu, onCheckedChange = { mu = it; container.prefs.multiUom = it })
        }
    }
}

/*
 * Renders the settings section that picks the default customer for new cash sales, inside the
 * caller's Column. The caller owns every MutableState, so the values persist across
 * recompositions. This code reads those states to show the current choice and writes typed text
 * into queryState. It lists whatever customers resultsState already holds and never filters them
 * itself. Tapping a result or Clear goes through the private helpers, which update both the
 * on-screen state and AppPrefs so the choice is saved.
 */
@Composable
internal fun ColumnScope.BillingSettingsCardContent(
    prefs: AppPrefs,
    container: AppContainer,
    codeState: MutableState<String>,
    nameState: MutableState<String>,
    acDefaultState: MutableState<Customer?>,
    queryState: MutableState<String>,
    resultsState: MutableState<List<Customer>>,
) {
    Text(
        tr("现金销售默认客户", "Cash Sale default customer"),
        fontWeight = FontWeight.SemiBold
    )
    Text(
        tr(
            "新开现金销售时自动带出这个客户（开单时仍可更换）。",
            "New Cash Sales start with this customer (you can still change it on each sale)."
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    val cashCode = codeState.value
    // A blank code means no own default, so a code of only spaces also counts as unset. For
    // example, code "C01" with name "Ali" shows "Ali (C01)".
    val text = if (cashCode.isNotBlank())
        "${nameState.value} ($cashCode)"
    else {
        // No own default: show AutoCount's cash sale debtor, if it has one
        val base = tr("未设置 → 使用 AutoCount 的现金客户", "Not set → AutoCount cash sale debtor")
        val ac = acDefaultState.value
        val hint =
            if (ac != null) "：${ac.name} (${ac.code})" else tr(
                "（AutoCount 没有设定，开单时要选客户）",
                " (none set in AutoCount - choose on each sale)"
            )
        base + hint
    }
    Text(
        text,
        fontWeight = FontWeight.SemiBold
    )
    OutlinedTextField(
        queryState.value,
        { queryState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("搜索客户", "Search customer")) },
        singleLine = true
    )
    // An empty results list renders no rows or dividers.
    resultsState.value.forEach { c ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { selectCustomer(c, prefs, codeState, nameState, queryState) }
                .padding(vertical = 8.dp)
        ) {
            Column {
                Text(
                    c.name,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    c.code,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        HorizontalDivider()
    }
    // The Clear button appears only while an own default is set. Clearing brings back the
    // AutoCount fallback text.
    if (codeState.value.isNotBlank()) {
        TextButton(
            {
                clearCustomer(prefs, codeState, nameState)
            }
        ) {
            Text(tr("清除", "Clear"))
        }
    }
    val customers = container.repository.localStore
    // The warning appears only when the local store exists and has zero customers. A null store
    // shows nothing.
    if (customers != null && customers.customerCount == 0) {
        Text(
            tr(
                "还没有客户资料：请先在首页点「同步」。",
                "No customers yet: tap Sync on the home screen first."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error
        )
    }
}

// Saves the picked customer as the cash sale default and clears the search
private fun selectCustomer(
    customer: Customer,
    prefs: AppPrefs,
    codeState: MutableState<String>,
    nameState: MutableState<String>,
    queryState: MutableState<String>,
) {
    // The state and the prefs get the same values, so the displayed default matches the saved one.
    codeState.value = customer.code
    nameState.value = customer.name
    prefs.cashCustomerCode = customer.code
    prefs.cashCustomerName = customer.name
    // Emptying the query also clears the search field.
    queryState.value = ""
}

/**
 * Clearing writes blank strings rather than removing the prefs, and blank is what the card treats
 * as unset. The Clear button then hides.
 */
private fun clearCustomer(
    prefs: AppPrefs,
    codeState: MutableState<String>,
    nameState: MutableState<String>,
) {
    codeState.value = ""
    nameState.value = ""
    prefs.cashCustomerCode = ""
    prefs.cashCustomerName = ""
}
