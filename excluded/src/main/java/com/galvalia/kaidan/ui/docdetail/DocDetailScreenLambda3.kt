/*
 * Stores every DocDetailScreen argument as a field, so the screen can later be invoked with no
 * parameters and receive them in the same order.
 */
package com.galvalia.kaidan.ui.docdetail

import androidx.compose.runtime.Composable
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType

// Re-runs DocDetailScreen with the captured arguments when its scope recomposes.
class DocDetailScreenLambda3(
    val container: AppContainer,
    val type: DocType,
    val docNo: String,
    val onBack: () -> Unit,
    val onPrint: () -> Unit,
    val onNewAnother: (DocType) -> Unit,
    val label: String,
    val content: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so this order must match DocDetailScreen's parameter
        // list.
        DocDetailScreen(container, type, docNo, onBack, onPrint, onNewAnother, label, content)
    }
}
