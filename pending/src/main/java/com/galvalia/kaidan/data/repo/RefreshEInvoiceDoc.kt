/*
 * Syncs one uploaded document with AutoCount by fetching at most one matching row and merging its
 * status fields into a copy. The store is written only when that copy differs from the input. The
 * write happens under createLock, so the presence check and the replace run as one step among
 * callers of that lock.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.SalesDoc
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.sync.withLock

/**
 * Re-reads the status and e-invoice fields of an uploaded [doc] from AutoCount and,
 * if anything changed, replaces the locally stored copy.
 */
internal suspend fun GatewaySalesRepository.refreshEInvoiceDoc(doc: SalesDoc): SalesDoc {
        // Docs that are not uploaded or have no number come back unchanged, with no gateway call.
        if (!doc.isUploaded || doc.docNo.isBlank()) return doc
        val entity = entityOf(doc.docType)

        // Single quotes in DocNo are doubled so the filter literal stays intact, and only the
        // needed fields are requested.
        val row = rowsOf(
            gw.get(
                entity, query = mapOf(
                    "filter" to "DocNo eq '${doc.docNo.replace("'", "''")}'",
                    "fields" to "DocKey,DocNo,DocStatus,Cancelled," +
                        "EInvoiceStatus,EInvoiceUuid,EInvoiceValidationLink," +
                        "EInvoiceValidatedDateTime,EInvoiceSubmissionDateTime",
                    "pageSize" to "1",
                ),
            ),
        ).firstOrNull() ?: return doc

        // A locally known DocKey wins over the fetched one.
        val docKey = if (doc.docKey.isNotBlank()) doc.docKey else row.str("DocKey")
        // The e-invoice fields are taken from the row as read, so blanks there replace local
        // values.
        val einvStatus = row.str("EInvoiceStatus")
        val uuid = row.str("EInvoiceUuid")
        val validationLink = row.str("EInvoiceValidationLink")
        // Falls back to the submission time; parsed as Malaysia local time, 0 when unparseable.
        val validatedMs = row.str("EInvoiceValidatedDateTime")
            .ifBlank { row.str("EInvoiceSubmissionDateTime") }
            .let { s -> runCatching {
                // take(19) keeps the date-time only up to the seconds, so any fraction or offset
                // suffix is ignored.
                LocalDateTime.parse(s.take(19))
                    .atZone(ZoneId.of("Asia/Kuala_Lumpur")).toInstant().toEpochMilli()
            }.getOrDefault(0L) }
        val docStatus = row.str("DocStatus")
        // A blank DocStatus keeps the locally known status.
        val acStatus = if (docStatus.isNotBlank()) docStatus else doc.acStatus
        // Voided never goes back: once it is set locally, a row with Cancelled false does not
        // clear it.
        val voided = doc.voided || row.bool("Cancelled")

        val updated = doc.copy(
            docKey = docKey,
            acStatus = acStatus,
            voided = voided,
            eInvoiceStatus = einvStatus,
            eInvoiceUuid = uuid,
            eInvoiceValidationLink = validationLink,
            eInvoiceValidatedAt = validatedMs,
        )
        // Data-class equality means an unchanged row costs no lock and no write.
        if (updated == doc) return updated
        createLock.withLock {
            // Only replace the doc if it is still in the local store.
            if (store.docs().docs.any { it.docType == doc.docType && it.docNo == doc.docNo }) {
                replaceDoc(doc.docNo, updated)
            }
        }
        // The merged copy is returned even when the doc was no longer stored.
        return updated
    }
