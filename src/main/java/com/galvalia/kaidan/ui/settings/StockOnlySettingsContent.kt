/*
 * Shows a settings row that turns the stock-only sales preference on or off, keeping a Compose
 * state copy and writing each change straight to container.prefs. The invoke operator is an
 * extension on ColumnScope, so callers use it inside a Column's content. Tapping anywhere on the
 * row and flipping the Switch both update the same state and preference.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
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

internal class StockOnlySettingsContent(
    private val container: AppContainer
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // With no keys, remember reads prefs.stockOnly only on first composition, so a change made
        // elsewhere appears only after this row leaves and re-enters composition.
        var stockOnly by remember { mutableStateOf(container.prefs.stockOnly) }
        Row(
            Modifier.fillMaxWidth().clickable {
                // The state is flipped before the write, so the preference gets the new value, not
                // the old one.
                stockOnly = !stockOnly
                container.prefs.stockOnly = stockOnly
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Inside Row this weight takes the width left after the Switch, so the long
            // description wraps instead of pushing the Switch off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    tr("有货才能卖", "Sell only items in stock"),
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    tr(
                        "现金销售和发票：库存不够的商品不能加入或保存（销售订单和非库存商品不受限制）。库存按本机店面 (Sales Location)，没设定就是全部店面。",
                        "Cash Sale and Invoice: items without enough stock cannot be added or saved (Sales Orders and non-stock items are not limited). Stock is this phone's store (Sales Location), or all stores if none is set."
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The callback receives the new checked value, so it is stored directly rather than
            // flipped.
            Switch(
                checked = stockOnly,
                onCheckedChange = {
                    stockOnly = it
                    container.prefs.stockOnly = it
                }
            )
        }
    }
}
