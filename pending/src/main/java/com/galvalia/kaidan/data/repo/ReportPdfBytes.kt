/*
 * Fetches a document's printed report from AutoCount as PDF bytes. It first checks that the doc is
 * uploaded, then resolves its DocKey and vets any chosen template.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr

/** Report PDF bytes for [doc] (download/share target), validated + optionally a specific template. */
internal suspend fun GatewaySalesRepository.reportPdfBytes(doc: SalesDoc, template: String): ByteArray {
        if (!doc.isUploaded) throw ApiException(tr("这张单还没存入 AutoCount", "This document is not in AutoCount yet"))
        // With no stored DocKey, looks it up by DocNo with quotes doubled; if no row is found the
        // key is blank.
        val key = doc.docKey.ifBlank {
            rowsOf(
                gw.get(entityOf(doc.docType), query = mapOf("filter" to "DocNo eq '${doc.docNo.replace("'", "''")}'", "fields" to "DocKey,DocNo", "pageSize" to "1")),
            ).firstOrNull()?.str("DocKey").orEmpty()
        }
        if (key.isBlank()) throw ApiException(tr("AutoCount 里找不到这张单", "Document not found in AutoCount"))
        if (template.isNotBlank() && !isDocumentTemplate(template)) {
            throw ApiException(tr("「$template」是列表格式，不是单据格式", "\"$template\" is a listing, not a document printout"))
        }
        // A blank template skips the check above and the reportFormat parameter, so only the id is
        // sent.
        val bytes = gw.reportFile(reportOf(doc.docType), "pdf", buildMap {
            put("id", key)
            if (template.isNotBlank()) put("reportFormat", template)
        })
        // Checks the header: the first five bytes must read %PDF-, so an empty or non-PDF body
        // fails.
        fun isPdf(b: ByteArray) = b.size >= 5 && String(b, 0, 5, Charsets.US_ASCII) == "%PDF-"
        if (!isPdf(bytes)) throw ApiException(tr("AutoCount 没有返回 PDF", "AutoCount did not return a PDF"))
        return bytes
    }
