package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr

internal suspend fun GatewaySalesRepository.reportPdf(doc: SalesDoc, template: String): ByteArray {
        if (!doc.isUploaded) throw ApiException(tr("这张单还没存入 AutoCount", "This document is not in AutoCount yet"))
        // Falls back to looking up DocKey by DocNo, doubling single quotes so the number cannot
        // break the filter string.
        val docKey = doc.docKey.ifBlank {
            rowsOf(gw.get(entityOf(doc.docType), query = mapOf(
                "filter" to "DocNo eq '${doc.docNo.replace("'", "''")}'",
                "fields" to "DocKey,DocNo",
                "pageSize" to "1"
            ))).firstOrNull()?.let { str(it, "DocKey") }.orEmpty()
        }.takeIf { it.isNotBlank() }
            ?: throw ApiException(tr("AutoCount 里找不到这张单", "Document not found in AutoCount"))
        // A blank template means the server's default format; a named one must be a document
        // format, not a listing.
        if (template.isNotBlank() && !isDocumentTemplate(template)) {
            throw ApiException(tr("「${template}」是列表格式，不是单据格式", "\"$template\" is a listing, not a document printout"))
        }
        val params = buildMap {
            put("id", docKey)
            if (template.isNotBlank()) put("reportFormat", template)
        }
        val bytes = gw.reportFile(reportOf(doc.docType), "pdf", params)
        // Checks the first five bytes for the "%PDF-" header, so a short or non-PDF reply is
        // rejected instead of returned.
        if (bytes.size < 5 || String(bytes, 0, 5, Charsets.US_ASCII) != "%PDF-") {
            throw ApiException(tr("AutoCount 没有返回 PDF", "AutoCount did not return a PDF"))
        }
        return bytes
    }
