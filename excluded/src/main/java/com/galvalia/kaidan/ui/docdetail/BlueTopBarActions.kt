/*
 * Supplies the top-bar action buttons for a document detail view. A print button sets the shared
 * printing flag, and a share button sends the document's text through the system chooser. Both
 * buttons appear only while the view model holds a document.
 */
package com.galvalia.kaidan.ui.docdetail

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galvalia.kaidan.util.tr

internal class BlueTopBarActions(
    private val vm: DocDetailViewModel,
    private val printingState: MutableState<Boolean>,
    private val context: Context
) : @Composable RowScope.() -> Unit {
  @Composable
  override operator fun invoke(scope: RowScope) {
    if (vm.doc != null) {
      IconButton(onClick = { printingState.value = true }, content = `ComposableSingletons$DocDetailScreenKt`.`lambda-6`)
    }

    // The document is read once into a local, so the share click uses the same document that
    // passed the null check.
    val d = vm.doc
    if (d != null) {
      IconButton(onClick = {
        val send: Intent = Intent("android.intent.action.SEND")
        send.setType("text/plain")
        send.putExtra("android.intent.extra.TEXT", shareText(d))
        context.startActivity(Intent.createChooser(send, tr("分享单据", "Share document")))
      }, content = `ComposableSingletons$DocDetailScreenKt`.`lambda-7`)
    }
  }
}
