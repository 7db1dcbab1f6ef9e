/*
 * Renders the transfer section of the billing settings card inside a column: a bold heading, a
 * muted explanation, and two rows that each pair a label with a switch. Each switch value is read
 * once from container.prefs into remembered Compose state. Every toggle updates that state and
 * writes the new value straight back to prefs, so no separate save step is needed. Tapping
 * anywhere on a row flips the same value as the switch.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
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

/** 开单相关的可选开关——转单（从 AutoCount 未转完的单据导入）。
 *  每个开关切换后立即写回 prefs。 */
@Composable
internal fun ColumnScope.TransferSettingsContent(container: AppContainer) {
    Text(tr("转单（从 AutoCount 单据转入）",
            "Transfer (from AutoCount documents)"),
        fontWeight = FontWeight.SemiBold)
    Text(tr("开单时可读取所选客户在 AutoCount 还没转完的单据，整张或部分商品、部分数量转入；" +
            "价格照原单。需要网络。默认关闭，单纯开单的店不用打开。",
            "When billing, read the chosen customer's AutoCount documents that still have " +
            "quantity left and transfer all or some lines and quantities; prices follow the " +
            "source. Needs internet. Off by default: shops that only bill do not need it."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
    // remember reads prefs only on first composition, so later prefs changes made elsewhere do not
    // reach this state while it stays composed.
    var transferSo by remember { mutableStateOf(container.prefs.transferSo) }
    var transferIv by remember { mutableStateOf(container.prefs.transferIv) }
    Row(Modifier.fillMaxWidth().clickable {
        // Local state is flipped first and that new value is then written, so UI and prefs agree;
        // for example, false becomes true in both.
        transferSo = !transferSo; container.prefs.transferSo = transferSo
    }, verticalAlignment = Alignment.CenterVertically) {
        Text(tr("销售订单：可从报价单转入", "Sales Order: from Quotation"),
            Modifier.weight(1f))
        // The switch passes its requested value, which is stored as given rather than negated.
        Switch(checked = transferSo, onCheckedChange = {
            transferSo = it; container.prefs.transferSo = it
        })
    }
    // Follows the same row pattern as above, for the invoice flag transferIv.
    Row(Modifier.fillMaxWidth().clickable {
        transferIv = !transferIv; container.prefs.transferIv = transferIv
    }, verticalAlignment = Alignment.CenterVertically) {
        Text(tr("发票：可从报价单 / 销售订单 / 送货单转入",
                "Invoice: from Quotation / Sales Order / Delivery Order"),
            Modifier.weight(1f))
        Switch(checked = transferIv, onCheckedChange = {
            transferIv = it; container.prefs.transferIv = it
        })
    }
}
