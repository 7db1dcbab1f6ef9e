/*
 * Builds the document detail top bar. The title shows the loaded document's number and falls back
 * to the requested docNo while vm.doc is null. The print and share buttons appear only once a
 * document is loaded. Print only sets the shared printing flag. Share sends shareText output as
 * plain text through the system chooser.
 */
package com.galvalia.kaidan.ui.docdetail

import android.content.Context
import android.content.Intent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.util.tr

internal class DocDetailTopBarContent(
    private val vm: DocDetailViewModel,
    private val docNo: String,
    private val onBack: () -> Unit,
    private val printing: MutableState<Boolean>,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        val doc = vm.doc
        BlueTopBar(doc?.docNo ?: docNo, onBack, actions = {
            if (vm.doc != null) {
                IconButton(onClick = { printing.value = true }) { Icon(Icons.Filled.Print, null, tint = Color.White) }
            }
            vm.doc?.let { d ->
                IconButton(onClick = {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        // All shared content goes in EXTRA_TEXT, and no file or stream is
                        // attached.
                        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shareText(d))
                    }, tr("分享单据", "Share document")))
                }) { Icon(Icons.Filled.Share, null, tint = Color.White) }
            }
        })
    }
}
