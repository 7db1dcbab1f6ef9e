/*
 * Renders the conversion controls for a sales document: a hint when the order cannot be converted,
 * or two buttons asking the view model to turn it into an invoice or a cash sale. When convert
 * reports an id, the chosen type and that id go to the caller through onConvert.
 */
package com.galvalia.kaidan.ui.docdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr

@Composable
internal fun LazyItemScope.DocDetailItemContent(
    doc: SalesDoc,
    model: DocDetailViewModel,
    onConvert: (DocType, String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Serial-numbered lines cannot be carried over by a conversion.
        val hasSerial = doc.lines.any { it.hasSerial }
        when {
            // The upload check comes first, so an order that is not uploaded and also has serial
            // lines shows only this message.
            !doc.isUploaded -> Text(
                tr("订单存入 AutoCount 后才能转成发票 / 现金销售。", "The order must be in AutoCount before it can be turned into an Invoice / Cash Sale."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
            hasSerial -> Text(
                tr("订单里有序号 (S/N) 商品：转单不能带序号，请直接开发票 / 现金销售。", "The order has serial-numbered items: a transfer cannot carry serial numbers, so bill them directly."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
            else -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons take weight 1f, so they split the row evenly, and both read
                // model.busy, so neither can start a conversion while it is true.
                Button(
                    onClick = { model.convert(DocType.INVOICE) { id -> onConvert(DocType.INVOICE, id) } },
                    modifier = Modifier.weight(1f).height(48.dp),
                    enabled = !model.busy,
                ) { Text(tr("转成发票", "→ Invoice")) }
                // Works like the invoice button and differs only in the DocType passed to convert
                // and onConvert.
                Button(
                    onClick = { model.convert(DocType.CASH_SALE) { id -> onConvert(DocType.CASH_SALE, id) } },
                    modifier = Modifier.weight(1f).height(48.dp),
                    enabled = !model.busy,
                ) { Text(tr("转成现金销售", "→ Cash Sale")) }
            }
        }
    }
}
