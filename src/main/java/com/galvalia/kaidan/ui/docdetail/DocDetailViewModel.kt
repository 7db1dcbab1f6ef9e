/*
 * Holds Compose-observable state for one sales document, identified by its type and number and
 * loaded through the container's repository as soon as the view model is created. Each action on
 * the document first takes the currently loaded doc and does nothing if none is loaded yet. While
 * its coroutine runs, the action sets busy and then reports the outcome through message.
 * Successful changes call notifyDocsChanged so that other screens can refresh their lists.
 */
package com.galvalia.kaidan.ui.docdetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr
import java.time.LocalDate
import kotlinx.coroutines.launch

class DocDetailViewModel(
    private val container: AppContainer,
    private val type: DocType,
    private val docNo: String,
) : ViewModel() {

    /**
     * Stays null until the first successful load, and every action returns early while it is null.
     */
    var doc by mutableStateOf<SalesDoc?>(null)
        private set
    /**
     * Starts as true because init launches load straight away.
     */
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    init { load() }

    fun load() {
        viewModelScope.launch {
            loading = true
            // A failed reload keeps the previously loaded doc and shows the error, while a success
            // clears any earlier error.
            container.repository.getDoc(type, docNo)
                .onSuccess { doc = it; error = null }
                .onFailure { error = it.message ?: tr("读取失败", "Failed to load") }
            loading = false
        }
    }

    /** Retry uploading the doc, reload it and report the outcome. */
    fun upload() {
        val d = doc ?: return
        // A second tap while another action is running is ignored, so this doc never has two
        // requests in flight at once.
        if (busy) return
        viewModelScope.launch {
            busy = true
            message = null
            // The retry result is kept in r and the doc is reloaded whatever the outcome, so the
            // message can reflect the doc's stored state after the attempt.
            val r = container.repository.retryUpload(d.docNo)
            container.notifyDocsChanged()
            container.repository.getDoc(type, d.docNo).onSuccess { doc = it }
            val currentDoc = doc
            // The message is chosen in priority order. A failed retry shows its error first. Next,
            // a doc whose receipt is still pending shows its receiptError, or the result's message
            // if that error is blank. An uploaded doc shows a confirmation, and any other doc
            // shows its uploadError or else the result's message.
            message = when {
                r.isFailure -> r.exceptionOrNull()?.message
                currentDoc?.receiptPending == true -> currentDoc.receiptError.ifBlank { r.getOrNull()?.message }
                currentDoc?.isUploaded == true -> tr("已上传到后台", "Uploaded")
                else -> currentDoc?.uploadError?.takeIf { it.isNotBlank() } ?: r.getOrNull()?.message
            }
            busy = false
        }
    }

    fun approve() {
        val d = doc ?: return
        if (busy) return
        viewModelScope.launch {
            busy = true
            message = null
            container.repository.approveDoc(d.docType, d.docNo)
                .onSuccess { approved ->
                    doc = approved
                    message = tr("已审批", "Approved")
                    container.notifyDocsChanged()
                }
                .onFailure { message = it.message }
            busy = false
        }
    }

    /** Convert to another type as a new draft based on the current document. */
    fun convert(target: DocType, onDraft: (String) -> Unit) {
        val d = doc ?: return
        if (busy) return
        viewModelScope.launch {
            busy = true
            message = null
            // The draft copies the customer, lines and totals and is dated today. Its ref falls
            // back to the source docNo when blank: a doc with ref "" and docNo "SO1" gets ref
            // "SO1", and fromSo also records "SO1".
            val newDoc = SalesDoc(
                docType = target,
                docDate = LocalDate.now().toString(),
                customerCode = d.customerCode,
                customerName = d.customerName,
                ref = d.ref.ifBlank { d.docNo },
                remark = d.remark,
                lines = d.lines,
                subtotal = d.subtotal,
                taxTotal = d.taxTotal,
                total = d.total,
                fromSo = d.docNo,
            )
            container.repository.saveDraft(newDoc)
                .onSuccess { saved ->
                    container.notifyDocsChanged()
                    // The callback runs only after a successful save and receives the new draft's
                    // id.
                    onDraft(saved.draftId)
                }
                .onFailure { message = it.message }
            busy = false
        }
    }

    fun void(by: String) {
        val d = doc ?: return
        if (busy) return
        viewModelScope.launch {
            busy = true
            message = null
            // The by value is passed straight through to the repository.
            container.repository.voidDoc(d.docType, d.docNo, by)
                .onSuccess { voided ->
                    doc = voided
                    message = tr("已作废", "Voided")
                    container.notifyDocsChanged()
                }
                .onFailure { message = it.message }
            busy = false
        }
    }

    /** Ask the server for the doc's latest e-invoice status. */
    fun refreshEInvoice() {
        val d = doc ?: return
        if (busy) return
        viewModelScope.launch {
            busy = true
            message = null
            container.repository.refreshEInvoice(d)
                .onSuccess { doc = it; message = it.einvStatus.ifBlank { tr("还没有电子发票状态", "No e-Invoice status yet") } }
                .onFailure { message = it.message }
            busy = false
        }
    }

    /** Delete the local copy of the doc. */
    fun delete(onDone: () -> Unit) {
        val d = doc ?: return
        viewModelScope.launch {
            busy = true
            container.repository.deleteLocalDoc(d.docNo)
                .onSuccess { container.notifyDocsChanged(); onDone() }
                .onFailure { message = it.message }
            busy = false
        }
    }
}
