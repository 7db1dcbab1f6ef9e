/*
 * Renders the settings section that picks the default customer for new cash sales. The caller owns
 * all the mutable states passed in. This class reads them to draw the section and writes them when
 * a result row is tapped or the choice is cleared. Each selection or clear is written to the UI
 * states and to prefs in the same click handler. Typing only updates the query state. The rows
 * listed are whatever the results state currently holds.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.util.tr

/**
 * 现金销售默认客户的设置内容，选中的客户存到 [prefs]（见 [AppPrefs.cashCustomerCode]/[AppPrefs.cashCustomerName]）。
 * [container] 的本地库只用来在还没有客户资料时显示提醒。
 */
internal class BillingSettingsContent(
    private val prefs: AppPrefs,
    private val container: AppContainer,
    private val codeState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val acDefaultState: MutableState<Customer?>,
    private val queryState: MutableState<String>,
    private val resultsState: MutableState<List<Customer>>,
) {
    /**
     * Emits its children into the caller's Column through the given scope, so it must be invoked
     * inside a Column body.
     */
    @Composable
    fun Content(scope: ColumnScope) = with(scope) {
        Text(
            tr("现金销售默认客户", "Cash Sale default customer"),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            tr(
                "新开现金销售时自动带出这个客户（开单时仍可更换）。",
                "New Cash Sales start with this customer (you can still change it on each sale).",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Summary of the current choice. A non-blank code shows "name (code)". Otherwise it falls
        // back to the AutoCount default: a customer with name N and code C appends "：N (C)", and
        // null appends the choose-on-each-sale note.
        Text(
            if (codeState.billingCode.isNotBlank()) {
                "${nameState.billingName} (${codeState.billingCode})"
            } else {
                tr("未设置 → 使用 AutoCount 的现金客户", "Not set → AutoCount cash sale debtor") +
                    (acDefaultState.billingAcDefault?.let { "：${it.name} (${it.code})" }
                        ?: tr("（AutoCount 没有设定，开单时要选客户）", " (none set in AutoCount - choose on each sale)"))
            },
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = queryState.billingQuery,
            onValueChange = { queryState.billingQuery = it },
            label = queryLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Each customer in the results state becomes one clickable row followed by a divider. An
        // empty list shows no rows.
        resultsState.billingResults.forEach { c ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // UI state and prefs are set together so the shown selection and the
                        // stored default stay the same value.
                        codeState.billingCode = c.code
                        nameState.billingName = c.name
                        prefs.cashCustomerCode = c.code
                        prefs.cashCustomerName = c.name
                        // Only the query is reset here; the results state is not touched by this
                        // handler.
                        queryState.billingQuery = ""
                    }
                    .padding(vertical = 8.dp),
            ) {
                Column(Modifier) {
                    Text(c.name, fontWeight = FontWeight.Medium)
                    Text(
                        c.code,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            HorizontalDivider()
        }
        // A blank or whitespace-only code counts as unset, matching the summary check, so Clear
        // appears only when a real selection exists.
        if (codeState.billingCode.isNotBlank()) {
            TextButton(
                onClick = {
                    codeState.billingCode = ""
                    nameState.billingName = ""
                    prefs.cashCustomerCode = ""
                    prefs.cashCustomerName = ""
                },
                content = clearButtonContent,
            )
        }
        // The warning shows only when the local store exists and reports exactly zero customers. A
        // null store makes the safe-call comparison false, so nothing is shown.
        if (container.repository.localStore?.customerCount == 0) {
            Text(
                tr(
                    "还没有客户资料：请先在首页点「同步」。",
                    "No customers yet: tap Sync on the home screen first.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * These extensions are plain aliases for MutableState.value. Reading them during composition
 * subscribes to the state just as reading value would.
 */
private var MutableState<String>.billingCode: String get() = value; set(v) { value = v }
private var MutableState<String>.billingName: String get() = value; set(v) { value = v }
private var MutableState<String>.billingQuery: String get() = value; set(v) { value = v }
private val MutableState<Customer?>.billingAcDefault: Customer? get() = value
private val MutableState<List<Customer>>.billingResults: List<Customer> get() = value
/**
 * The tr call runs each time this lambda is composed, not once at startup.
 */
private val queryLabel: @Composable () -> Unit = { Text(tr("搜索客户", "Search customer")) }
private val clearButtonContent: @Composable RowScope.() -> Unit = { Text(tr("清除", "Clear")) }
