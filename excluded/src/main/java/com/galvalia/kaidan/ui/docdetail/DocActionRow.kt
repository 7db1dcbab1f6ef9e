/*
 * Lays out a lazy-list item with two buttons side by side. One sets the shared printing flag. The
 * other hands the caller the document type to start next, so the caller never has to inspect the
 * document itself.
 */
package com.galvalia.kaidan.ui.docdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc

internal class DocActionRow(
    private val printingState: MutableState<Boolean>,
    private val onNewAnother: (DocType) -> Unit,
    private val doc: SalesDoc
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope) {
    // With weight 1 on each button and 12.dp between them, the two buttons split the row's
    // remaining width equally.
    Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      OutlinedButton(onClick = { printingState.value = true }, modifier = Modifier.weight(1.0f).height(48.dp),
          content = `ComposableSingletons$DocDetailScreenKt`.`lambda-10`)
      // The document is taken from the constructor when the row is built, so the click uses that
      // document rather than reading it again.
      Button(onClick = { onNewAnotherClick(onNewAnother, doc) }, modifier = Modifier.weight(1.0f).height(48.dp),
          content = `ComposableSingletons$DocDetailScreenKt`.`lambda-11`)
    }
  }

  /** A document copied from a cash sale starts another cash sale; otherwise the same document type. */
  private fun onNewAnotherClick(
    onNewAnother: (DocType) -> Unit,
    doc: SalesDoc
  ) {
    // If fromCashSale is true, the callback gets CASH_SALE whatever docType says. If it is false,
    // a document whose type is CASH_SALE gets CASH_SALE, and any other document gets its own
    // docType.
    return onNewAnother(if (doc.fromCashSale) DocType.CASH_SALE else doc.docType)
  }
}
