package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

/**
 * Serialized model of one sales document. Upload state lives in the `status` string, so the `is*`
 * checks below each see one state and never overlap.
 */
@Serializable
data class SalesDoc(
    val docType: DocType,
    val docNo: String = "",
    val docDate: String,
    val customerCode: String,
    val customerName: String,
    val ref: String = "",
    val remark: String = "",
    val lines: List<DocLine> = emptyList(),
    val subtotal: Double = 0.0,
    val taxTotal: Double = 0.0,
    val total: Double = 0.0,
    val createdBy: String = "",
    val docKey: String = "",
    val createdAt: Long = 0,
    // "pending" = saved offline, queued for upload; "failed" = the queued upload was rejected;
    // "" (blank) = uploaded; "deleted" = soft-deleted.
    val status: String = "",
    val uploadError: String = "",
    // Doc number from before a failed edit. Empty if there was no failed edit.
    val oldDocNo: String = "",
    // True when the doc may have reached the server without a doc key coming back.
    val maybeSent: Boolean = false,
    // The draft this came from.
    val draftId: String = "",
    // Receipt payments attached to this doc.
    val payments: List<PaymentLine> = emptyList(),
    // This doc was saved as a finished cash sale.
    val fromCashSale: Boolean = false,
    // Receipt bookkeeping: `receiptNo` is the receipt number, `receiptKey` is set once the
    // receipt is in place. Empty = not yet (or failed).
    val receiptNo: String = "",
    val receiptKey: String = "",
    val receiptError: String = "",
    // The doc was uploaded but its receipt failed permanently.
    val receiptFailed: Boolean = false,
    // Voided: the doc was cancelled but kept as a read-only snapshot.
    val voided: Boolean = false,
    val voidedAt: Long = 0,
    val voidedBy: String = "",
    // The accounting system's status for this doc; "D" marks a draft. "" = unknown.
    val acStatus: String = "",
    // Last-known payment method. Empty until known.
    val payMethod: String = "",
    // e-Invoice submission result.
    val einvStatus: String = "",
    val einvUuid: String = "",
    val einvLink: String = "",
    // The Sales Order this invoice was made from. Empty for a normal invoice.
    val fromSo: String = "",
    val transferredTo: String = "",
    // The credit sales this receipt settles, one entry per bill. Empty otherwise.
    val knockOffs: List<KnockOff> = emptyList(),
) {
    /**
     * These strings are what the serialized `status` holds; changing one leaves stored docs with a
     * value no check recognises.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_FAILED = "failed"
        const val STATUS_DELETED = "deleted"
    }

    /**
     * Compares against the exact lowercase constant; any other non-empty status value makes every
     * check here false except the blank-status upload check.
     */
    val isPending get() = status == STATUS_PENDING
    val isFailed get() = status == STATUS_FAILED
    /**
     * Blank status means uploaded, so a doc built with the default `status` counts as uploaded.
     */
    val isUploaded get() = status.isEmpty()
    /**
     * A soft-deleted doc is not blank, so it never counts as uploaded and never shows as
     * receipt-pending or an accounting draft.
     */
    val isDeleted get() = status == STATUS_DELETED

    // An uploaded doc with payments whose receipt hasn't yet landed — "pending payment".
    // Excludes receipts themselves.
    val receiptPending get() = docType != DocType.RECEIPT && isUploaded && payments.isNotEmpty() && receiptKey.isEmpty()

    // An uploaded doc the accounting system holds as a draft (AcStatus "D"). Excludes voided docs.
    val isAcDraft get() = isUploaded && acStatus.equals("D", ignoreCase = true) && !voided
}
