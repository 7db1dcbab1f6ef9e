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
