/*
 * Renders the upload status entry of a lazy list, passing the view model's busy and message state
 * and two callbacks to UploadStatusCard.
 */
package com.galvalia.kaidan.ui.docdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galvalia.kaidan.data.model.SalesDoc

internal class UploadStatusItem(
    private val doc: SalesDoc,
    private val vm: DocDetailViewModel,
    private val confirmDelete: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The trailing lambda only raises confirmDelete, so deleting is not started here.
        UploadStatusCard(doc, vm.busy, vm.message, { vm.upload() }) { confirmDelete.value = true }
    }
}
