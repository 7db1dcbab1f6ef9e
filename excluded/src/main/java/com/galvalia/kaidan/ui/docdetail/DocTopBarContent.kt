/*
 * Builds the detail screen's top bar from the view model's document, and builds its actions from
 * BlueTopBarActions. The actions lambda is remembered under a fixed key across recompositions.
 */
package com.galvalia.kaidan.ui.docdetail

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import com.galvalia.kaidan.ui.common.BlueTopBar

internal class DocTopBarContent(
    private val vm: DocDetailViewModel,
    private val docNo: String,
    private val onBack: () -> Unit,
    private val printingState: MutableState<Boolean>,
    private val context: Context
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // While vm.doc is null, the title falls back to the docNo passed in.
    BlueTopBar(vm.doc?.docNo ?: docNo, onBack,
        actions = rememberComposableLambda(-892554714, true,
            BlueTopBarActions(vm, printingState, context)) as @Composable RowScope.() -> Unit)
  }
}
