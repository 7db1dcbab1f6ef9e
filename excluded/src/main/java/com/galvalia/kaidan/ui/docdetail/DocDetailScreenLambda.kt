/*
 * Holds every argument of one DocDetailScreen call, so Compose can run that exact call again when
 * it restarts the screen's scope.
 */
package com.galvalia.kaidan.ui.docdetail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType

/** Restarts [DocDetailScreen] with the arguments it was first called with. */
class DocDetailScreenLambda(
    val container: AppContainer,
    val type: DocType,
    val docNo: String,
    val onBack: () -> Unit,
    val onAction: () -> Unit,
    val onNewAnother: (DocType) -> Unit,
    val message: String,
    val content: @Composable () -> Unit,
    val changed: Int,
    val default: Int
) : (Composer, Int) -> Unit {
  /**
   * The incoming force value is not used. The lowest bit of changed is set before
   * updateChangedFlags adjusts it, and default is passed through unchanged.
   */
  override operator fun invoke(composer: Composer, force: Int) {
    DocDetailScreen(container, type, docNo, onBack, onAction, onNewAnother, message, content, composer,
        updateChangedFlags(changed or 1), default)
  }
}
