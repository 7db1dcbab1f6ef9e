/*
 * Draws a settings section where, for each of four document prefixes, the user chooses whether the
 * running number comes before or after this phone's series. Each prefix gets two radio rows
 * showing a sample number. The current choice is read from container.prefs by prefix and kept in
 * remembered state so a tap redraws at once, while the same tap also writes it back to prefs. The
 * section emits plain children into the caller's column, so it must be invoked inside a
 * ColumnScope.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.util.tr

/**
 * 单号格式.
 *
 * 四种单(现金销售/发票/销售订单/收据)各自选择流水号放在系列的前面还是后面.
 */
class BillingSettingsScreenRows(private val container: AppContainer) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(tr("单号格式", "Document numbers"), fontWeight = FontWeight.SemiBold)
        Text(
            tr("流水号放在系列前面或后面。只影响之后开的单，已开的单号不变。",
               "Put the running number after or before this phone's series. Only new documents use the new layout."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        val ser = container.license.state.series.ifBlank { "A01" }      // 系列为空时用 A01 展示
        // The list has a fixed order, so each remembered state inside the loop stays tied to the
        // same prefix across recompositions.
        listOf("CS" to tr("现金销售", "Cash Sale"),
               "IV" to tr("发票", "Invoice"),
               "SO" to tr("销售订单", "Sales Order"),
               "OR" to tr("收据（付款）", "Official Receipt")).forEach { (px, label) ->
            var numFirst by remember { mutableStateOf(container.prefs.numberFirst(px)) }
            Text(label, style = MaterialTheme.typography.labelLarge,
                 modifier = Modifier.padding(top = 6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                listOf(false, true).forEach { opt ->                    // false=系列在前 true=号码在前
                    Row(Modifier.weight(1f).clickable {
                        // The row click and the radio click do the same thing: update the local
                        // state for the redraw, then save the choice to prefs.
                        numFirst = opt; container.prefs.setNumberFirst(px, opt)
                    }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(numFirst == opt, onClick = {
                            numFirst = opt; container.prefs.setNumberFirst(px, opt)
                        })
                        // For px "CS" and series "A01", true gives "CS-00001-A01" and false gives
                        // "CS-A01-00001".
                        val example = if (opt) "$px-00001-$ser" else "$px-$ser-00001"
                        Text(example, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
