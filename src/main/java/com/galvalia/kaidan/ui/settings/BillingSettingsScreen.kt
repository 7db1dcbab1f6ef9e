/*
 * Shows billing settings and loads three things from the repository once: the default cash
 * customer, whether serial numbers are supported, and the tax codes joined with commas. A second
 * effect restarts whenever the customer search text changes. It waits 300 ms, so each keystroke
 * cancels the pending search, and it keeps at most 20 matches; a blank query clears the results
 * with no wait. Admins see the editable cards, which share these states. Everyone sees the
 * serial-number and tax-code cards.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.delay

/** Billing settings; the switches and choices are for admins, the AutoCount info for everyone. */
@Composable
fun BillingSettingsScreen(container: AppContainer, onBack: () -> Unit, admin: Boolean) {
    val prefs = container.prefs
    val repo = container.repository
    val code = remember { mutableStateOf(prefs.cashCustomerCode) }
    val name = remember { mutableStateOf(prefs.cashCustomerName) }
    val acDefault = remember { mutableStateOf<Customer?>(null) }
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<Customer>()) }
    val serialOk = remember { mutableStateOf(false) }
    val taxInfo = remember { mutableStateOf("") }
    LaunchedEffect(repo) {
        acDefault.value = repo.defaultCashCustomer()
        serialOk.value = repo.serialSupported()
        taxInfo.value = repo.taxCodes().joinToString(", ") { it.code }
    }
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        if (q.isNotEmpty()) delay(300)
        // A failed search yields an empty list rather than an error.
        results.value = if (q.isEmpty()) emptyList() else repo.searchCustomers(q).getOrDefault(emptyList()).take(20)
    }
    SettingsScaffold(tr("开单设置", "Billing"), onBack) {
        if (admin) {
            SettingsCard { BillingSettingsCardContent(prefs, container, code, name, acDefault, query, results) }
            SettingsCard { BillingSettingsScreenRows(container).run { invoke() } }
            SettingsCard { BillingSettingsCardContent(container).run { invoke() } }
            SettingsCard { TransferSettingsContent(container) }
            SettingsCard { StockOnlySettingsContent(container).run { invoke() } }
        }
        SettingsCard { BillingSerialNumbersContent(serialOk)(this) }
        SettingsCard { BillingTaxCodesContent(taxInfo)(this) }
    }
}
