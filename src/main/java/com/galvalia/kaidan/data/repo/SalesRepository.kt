package com.galvalia.kaidan.data.repo

import androidx.compose.ui.graphics.ImageBitmap
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.CodeName
import com.galvalia.kaidan.data.model.CreditCheck
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.KnockOff
import com.galvalia.kaidan.data.model.LoginResponse
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.SaleRow
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.model.TaxCodeInfo
import com.galvalia.kaidan.data.model.XferDoc
import com.galvalia.kaidan.data.model.XferLine
import com.galvalia.kaidan.util.tr
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Where sales documents live. The screens ask the repository for data and
 * never know which mode they are in.
 */
interface SalesRepository {

    /** Log in. */
    suspend fun login(username: String, password: String): Result<LoginResponse>
    /**
     * No default body, so every mode must say what logging out means for it.
     */
    suspend fun logout(): Result<Unit>

    /** Quick search for customers; backs the picker dropdown. */
    suspend fun searchCustomers(query: String): Result<List<Customer>>
    /** Item search. */
    suspend fun searchItems(query: String): Result<List<StockItem>>
    /** Resolve a scanned barcode into the item row that should be added. */
    suspend fun findItemByCode(code: String): Result<StockItem>

    /** An item from the local master data by its code; null when unknown or not kept locally. */
    suspend fun itemByCode(code: String): StockItem? = null

    /** The customer's credit figures for a document of [amount]. Online/API only. */
    suspend fun creditCheck(customerCode: String, type: DocType, amount: Double): Result<CreditCheck> =
        Result.failure(ApiException(tr("这个模式没有信用检查", "Credit check is not available in this mode")))

    /** Whether the signed-in user holds [right] ("new", "view") on [type]. Allowed by default. */
    fun can(type: DocType, right: String): Boolean = true

    /** Submits the finished document. */
    suspend fun createDoc(doc: SalesDoc): Result<SalesDoc>

    /** Settlement methods; empty by default. */
    suspend fun payMethods(): List<PayMethod> = emptyList()

    /** Warehouses to choose from; empty means the mode has no location choice. */
    suspend fun locations(): List<CodeName> = emptyList()

    /** Agents to choose from; empty means the mode has no agent choice. */
    suspend fun agents(): List<CodeName> = emptyList()

    /** Stock balance per item code. Empty by default. */
    suspend fun stockBalances(): Result<Map<String, Double>> = Result.success(emptyMap())

    /** Quantity still open on sales orders per item code. Empty by default. */
    suspend fun soOutstanding(): Result<Map<String, Double>> = Result.success(emptyMap())

    /** The server's tax codes; empty by default. */
    suspend fun taxCodes(): List<TaxCodeInfo> = emptyList()

    /** The customer used for cash sales. */
    suspend fun defaultCashCustomer(): Customer? = Customer.CASH

    /** Whether this mode supports item serial numbers. */
    suspend fun serialSupported() = false

    /** Serial numbers still available for [itemCode]; empty by default. */
    suspend fun availableSerials(itemCode: String): Result<List<String>> = Result.success(emptyList())

    /**
     * By default nothing is queued, so the result reports zero in every count and always succeeds.
     * retryUpload falls back to this same call.
     */
    suspend fun uploadPending(): Result<UploadResult> =
        Result.success(UploadResult(0, 0, 0))

    /**
     * Has no default, so every mode must supply its own listing and lookup.
     */
    suspend fun listDocs(type: DocType, query: String): Result<List<SalesDoc>>

    suspend fun getDoc(type: DocType, docNo: String): Result<SalesDoc>

    /**
     * Voiding and approving fail by default rather than doing nothing, so a mode without them
     * shows the error message instead of a silent no-op.
     */
    suspend fun voidDoc(type: DocType, docNo: String, by: String): Result<SalesDoc> =
        Result.failure(ApiException(tr("这个模式不能作废单据", "Voiding is not available in this mode")))

    suspend fun approveDoc(type: DocType, docNo: String): Result<SalesDoc> =
        Result.failure(ApiException(tr("这个模式不能审批单据", "Approving is not available in this mode")))

    /**
     * progress receives (done, total) while rows load and defaults to a no-op. Rows are read from
     * the date in from onward.
     */
    suspend fun salesData(
        from: LocalDate,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Result<List<SaleRow>> =
        Result.failure(ApiException(tr("示范模式没有报表", "No Dashboard in demo mode")))

    /**
     * Not suspending and returns null when no photo is available, so callers must handle a missing
     * image.
     */
    fun itemPhoto(code: String): ImageBitmap? = null

    // ── Local draft save ──────────────────────────────────────────────────────
    // A half-filled document can be set aside on this phone and picked up again
    // later. Without a local store, drafts are not available.

    val localStore: LocalStore? get() = null

    /** Save this state of the document. A document that already has a draftId replaces its earlier copy. */
    suspend fun saveDraft(doc: SalesDoc): Result<SalesDoc> = runCatching {
        // The failure is thrown inside runCatching, so it comes back as a failed Result rather
        // than escaping to the caller.
        val st = localStore ?: throw ApiException(tr("演示模式不能储存草稿", "Drafts are not available in demo mode"))
        // Stamps the current time on every save, so re-saving a draft moves it to the top of
        // drafts(). A blank draftId gets a fresh UUID, and the returned copy carries that id, so
        // callers must keep it to replace this draft on later saves.
        val d = doc.copy(createdAt = System.currentTimeMillis(), draftId = doc.draftId.ifBlank { UUID.randomUUID().toString() })
        // Drops any draft with the same id before appending, so one draftId never appears twice.
        // List order does not matter because drafts() sorts by createdAt.
        st.updateDocs { it.copy(drafts = it.drafts.filterNot { x -> x.draftId == d.draftId } + d) }
        d
    }

    /** Newest first; pass [type] to show only drafts of that type. */
    suspend fun drafts(type: DocType? = null): List<SalesDoc> =
        runCatching { localStore?.docs()?.drafts.orEmpty() }
            .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            .filter { type == null || it.docType == type }
            .sortedByDescending { it.createdAt }

    /** Look up a draft by its draftId. */
    suspend fun getDraft(id: String): SalesDoc? = drafts().firstOrNull { it.draftId == id }

    /**
     * Deleting an unknown id, or deleting with no local store, still succeeds. Callers cannot tell
     * a removed draft from one that was never there.
     */
    suspend fun deleteDraft(id: String): Result<Unit> = runCatching {
        localStore?.updateDocs { it.copy(drafts = it.drafts.filterNot { x -> x.draftId == id }) }
        Unit
    }

    /** Outstanding documents of a customer that a receipt can knock off. Online/API only. */
    suspend fun outstandingDocs(customerCode: String): Result<List<KnockOff>> =
        Result.failure(ApiException(tr("示范模式不能收款", "Receipts are not available in demo mode")))

    /** Write a receipt back to AutoCount. Only the real API repository supports this. */
    suspend fun createReceipt(doc: SalesDoc): Result<SalesDoc> =
        Result.failure(ApiException(tr("示范模式不能收款", "Receipts are not available in demo mode")))

    /** Ask AutoCount for the latest e-invoice status. Returns the document unchanged by default. */
    suspend fun refreshEInvoice(doc: SalesDoc): Result<SalesDoc> = Result.success(doc)

    /** Available AutoCount report templates for a document type. Online/API only. */
    suspend fun reportTemplates(type: DocType): Result<List<String>> =
        Result.failure(ApiException(tr("示范模式没有 AutoCount 报表", "AutoCount reports are not available in demo mode")))

    /** Open source documents (XferType) of a customer to transfer from. Online/API only. */
    suspend fun transferSources(type: String, customerCode: String): Result<List<XferDoc>> =
        Result.failure(ApiException(tr("示范模式不能转单", "Transfers are not available in demo mode")))

    /** The lines still open on a source document. Online/API only. */
    suspend fun transferLines(doc: XferDoc): Result<List<XferLine>> =
        Result.failure(ApiException(tr("示范模式不能转单", "Transfers are not available in demo mode")))

    /** Download one AutoCount report as PDF bytes. Online/API only. */
    suspend fun reportPdf(doc: SalesDoc, template: String): Result<ByteArray> =
        Result.failure(ApiException(tr("示范模式没有 AutoCount 报表", "AutoCount reports are not available in demo mode")))

    // ── Offline queue: documents that have not reached the server yet ─────────
    // The defaults do nothing.

    /** Resend one queued document. By default this runs the whole upload. */
    suspend fun retryUpload(docNo: String): Result<UploadResult> = uploadPending()

    /** Remove one document kept on this device. Not supported by default. */
    suspend fun deleteLocalDoc(docNo: String): Result<Unit> =
        Result.failure(ApiException("Not supported"))

    /** Count of queued documents older than [days] days. 0 by default. */
    suspend fun oldDocCount(days: Int): Int = 0

    /** Clear queued documents older than [days] days, returning how many were cleared. 0 by default. */
    suspend fun clearOldDocs(days: Int): Result<Int> = Result.success(0)

    /** How many queued documents are still waiting. 0 by default. */
    suspend fun localDocCount(): Int = 0

    /** Sync documents with the server. 0 by default. */
    suspend fun syncDocs(): Result<Int> = Result.success(0)

    /** Import the server's master data. Empty by default. */
    suspend fun syncMasterData(): Result<String> = Result.success("")

}
