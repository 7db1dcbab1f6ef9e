/*
 * Draws one lazy list item holding two equal-width buttons. One raises the shared printing flag,
 * and the other asks the caller to start a new document of a related type. That second button is
 * enabled only when the repository grants both permissions for that type.
 */
package com.galvalia.kaidan.ui.docdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr

internal class DocActionsItem(
    private val printing: MutableState<Boolean>,
    private val doc: SalesDoc,
    private val container: AppContainer,
    private val onNewAnother: (DocType) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both buttons use weight(1f), so they split the row's width evenly after the 12dp
            // gap.
            OutlinedButton(onClick = { printing.value = true }, modifier = Modifier.weight(1f).height(48.dp)) { Text(tr("打印小票", "Print receipt")) }
            // A document made from a cash sale is repeated as a cash sale: fromCashSale true gives
            // CASH_SALE whatever docType holds.
            val againType = if (doc.fromCashSale) DocType.CASH_SALE else doc.docType
            // Lacking either permission disables the button, but it stays visible.
            val canAgain = container.repository.can(againType, "new") && container.repository.can(againType, "view")
            Button(onClick = { onNewAnother(againType) }, modifier = Modifier.weight(1f).height(48.dp), enabled = canAgain) { Text(tr("制单一张", "Start another")) }
        }
    }
}
