/*
 * Renders a sales document as an A4 HTML page and sends it to the Android print service. print
 * builds the page with html and loads it into an off-screen WebView held in a shared field. Once
 * the page finishes loading, print hands that view's print adapter to PrintManager. html picks one
 * of two layouts: receipts list the documents paid for and the payments, and every other type
 * lists item lines with subtotal, tax and total. Customer, item, header and payment text passes
 * through e before it enters the markup.
 */
package com.galvalia.kaidan.print

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.taxLabel
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.plain
import com.galvalia.kaidan.util.tr

/**
 * A singleton, so the keep field is shared by every print call. Only the most recent pending
 * WebView is held at a time.
 */
object SystemPrinter {
    private var keep: WebView? = null          // strong reference so the WebView is not collected while it loads

    /**
     * Creates and drives a WebView, so it must be called on the UI thread. It returns as soon as
     * loading starts, and the print dialog appears later from onPageFinished. logo is base64 PNG
     * data without a data-URI prefix, and an empty value means no logo.
     */
    fun print(activityContext: Context, doc: SalesDoc, h: PrintHeader, logo: String = "") {
        // The view is built on the caller's context rather than the application context, which is
        // why the reference is dropped after loading.
        val wv = WebView(activityContext)
        // Overwrites any earlier pending view. The identity check in onPageFinished stops an
        // earlier view's callback from clearing a later one.
        keep = wv
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Loaded: the print adapter holds the view from here, so the Activity is not kept.
                if (keep === view) keep = null
                // If the print service is unavailable, the method returns quietly and no job or
                // error is produced.
                val pm = activityContext.getSystemService(PrintManager::class.java) ?: return
                // The same string names the print job and the adapter's document, so the document
                // number shows in the print queue.
                val job = "CITSPOS ${doc.docNo}"
                // Only the media size is preset to A4, which matches the @page size in both
                // layouts; other attributes are left unset here.
                pm.print(job, view.createPrintDocumentAdapter(job),
                    PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
            }
        }
        // The null base URL means the page has no origin to fetch from. The logo is inlined as a
        // data URI so nothing external is needed. The UTF-8 encoding matches the meta charset, so
        // the Chinese label strings decode correctly.
        wv.loadDataWithBaseURL(null, html(doc, h, logo), "text/html", "UTF-8", null)
    }

    /**
     * Ampersand is replaced first; doing it after the other replacements would turn "&lt;" into
     * "&amp;lt;" and show the entity text on paper. Single quotes are left as they are, which is
     * enough because every attribute here uses double quotes.
     */
    private fun e(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Builds the whole page as a string with no side effects, so it can be used without printing.
     * The receipt layout returns early, and the final return covers invoice, sales order and cash
     * sale.
     */
    fun html(d: SalesDoc, h: PrintHeader, logo: String = ""): String {
        // Used as an expression with no else branch, so adding a DocType value makes this fail to
        // compile until a title is given for it.
        val base = when (d.docType) {
            DocType.INVOICE -> tr("发票", "INVOICE"); DocType.SALES_ORDER -> tr("销售订单", "SALES ORDER")
            DocType.CASH_SALE -> tr("现金销售单", "CASH SALE"); DocType.RECEIPT -> tr("收据", "OFFICIAL RECEIPT")
        }
        // A voided document keeps its type title with " — VOID" appended, so it still prints but
        // is marked void in the heading.
        val title = base + if (d.voided) " — VOID" else ""

        // Rows are numbered from 1. Serials are joined with ", ", so ["A1","B2"] shows as "S/N:
        // A1, B2" under the description. The tax label appears only when taxRate is above zero,
        // and the discount cell stays empty unless discount is above zero.
        val rows = d.lines.mapIndexed { i, l ->
            "<tr><td class=\"c\">${i + 1}</td><td>${e(l.itemCode)}</td><td>${e(l.description)}${
                if (l.serials.isNotEmpty()) "<div class=\"s\">S/N: ${e(l.serials.joinToString(", "))}</div>" else ""}" +
            (if (l.taxRate > 0) "<div class=\"s\">${e(taxLabel(l.taxRate))}</div>" else "") +
            "</td>\n               <td class=\"r\">${plain(l.qty)}</td><td>${e(l.uom)}</td><td class=\"r\">${Money.format(l.unitPrice)}</td>\n               <td class=\"r\">${if (l.discount > 0) Money.format(l.discount) else ""}</td><td class=\"r\">${Money.format(l.lineSubtotal)}</td></tr>"
        }.joinToString("\n")

        // Receipts replace the items, subtotal and tax sections with the paid-documents table, so
        // the rows built above are not placed in that layout.
        val isOr = d.docType == DocType.RECEIPT

        // A blank string gives no img tag at all, so the company name moves to the top of the
        // header block.
        val logoTag = if (logo.isNotBlank()) "<img class=\"logo\" src=\"data:image/png;base64,$logo\">" else ""

        // === Official Receipt body (items replaced by knocked-off payment-for table) ===
        if (isOr) {
            // One row per knocked-off document, numbered from 1, showing its number, formatted
            // date and the amount applied.
            val orRows = d.knockOffs.mapIndexed { i, k ->
                "<tr><td class=\"c\">${i + 1}</td><td>${e(k.docNo)}</td><td>${e(Dates.date(k.docDate))}</td><td class=\"r\">${Money.format(k.amount)}</td></tr>"
            }.joinToString("\n")
            // Each payment shows its method, followed by a space and its reference only when the
            // reference is not blank. For example, method CASH with no reference prints just
            // "CASH". Rows are joined with no separator.
            val payRows = d.payments.joinToString("") {
                "<tr><td>${e(it.method)}${if (it.ref.isNotBlank()) " ${e(it.ref)}" else ""}</td><td class=\"r\">${Money.format(it.amount)}</td></tr>"
            }
            // The style block is repeated verbatim in the other layout, so any style change must
            // be made in both. Header lines are split on line breaks, trimmed and emptied of blank
            // entries, then joined with br tags. The receipt adds the paid-by and received-by
            // signature lines, and no other layout has them.
            return """<!DOCTYPE html><html><head><meta charset="utf-8"><style>
            @page { size: A4; margin: 14mm 12mm; }
            body { font-family: sans-serif; font-size: 11pt; color: #000; }
            .top { display: flex; justify-content: space-between; align-items: flex-start; border-bottom: 2px solid #000; padding-bottom: 8px; }
            .co { font-size: 17pt; font-weight: bold; }
            .t { font-size: 18pt; font-weight: bold; text-align: right; }
            .info { display: flex; justify-content: space-between; margin: 12px 0; gap: 20px; }
            .info table td { padding: 1px 8px 1px 0; vertical-align: top; }
            .lbl { color: #444; }
            table.items { width: 100%; border-collapse: collapse; margin-top: 6px; }
            table.items th { border-top: 1px solid #000; border-bottom: 1px solid #000; text-align: left; padding: 5px 4px; font-size: 10pt; }
            table.items td { padding: 5px 4px; border-bottom: 1px solid #ddd; vertical-align: top; }
            .r, table.items th.r { text-align: right; } .c, table.items th.c { text-align: center; } .s { font-size: 9pt; color: #555; }
            .tot { margin-left: auto; width: 45%; margin-top: 10px; border-collapse: collapse; }
            .tot td { padding: 3px 4px; } .tot .g td { font-size: 14pt; font-weight: bold; border-top: 2px solid #000; }
            .foot { margin-top: 28px; text-align: center; color: #333; }
            .logo { max-height: 22mm; max-width: 60mm; display: block; margin-bottom: 4px; }
            .sign { display: flex; justify-content: space-between; margin-top: 50px; }
            .sign div { width: 40%; border-top: 1px solid #000; padding-top: 4px; text-align: center; font-size: 10pt; }
        </style></head><body>
        <div class="top"><div>${logoTag}${if (h.company.isNotBlank()) "<div class=\"co\">${e(h.company)}</div>" else ""}<div>${h.lines.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("<br>") { e(it) }}</div></div>
          <div class="t">$title</div></div>
        <div class="info">
          <table><tr><td class="lbl">${tr("收自","Received From")}</td><td><b>${e(d.customerName)}</b><br>${e(d.customerCode)}</td></tr></table>
          <table><tr><td class="lbl">${tr("单号","Doc No")}</td><td><b>${e(d.docNo)}</b></td></tr>
                 <tr><td class="lbl">${tr("日期","Date")}</td><td>${e(Dates.date(d.docDate))}</td></tr>
                 ${if (d.ref.isNotBlank()) "<tr><td class=\"lbl\">${tr("参考号","Ref")}</td><td>${e(d.ref)}</td></tr>" else ""}
                 ${if (d.createdBy.isNotBlank()) """<tr><td class="lbl">${tr("开单人","Issued By")}</td><td>${e(d.createdBy)}</td></tr>""" else ""}</table>
        </div>
        <p><b>${tr("付款单据","Payment for")}</b></p>
        <table class="items"><tr><th class="c">#</th><th>${tr("单号","Doc No")}</th><th>${tr("日期","Date")}</th><th class="r">${tr("金额","Amount")}</th></tr>
          $orRows</table>
        <table class="tot"><tr class="g"><td>${tr("收款总额 (RM)","TOTAL RECEIVED (RM)")}</td><td class="r">${Money.format(d.total)}</td></tr>
          $payRows</table>
        ${if (d.remark.isNotBlank()) "<p><span class=\"lbl\">${tr("备注","Remark")}:</span> ${e(d.remark)}</p>" else ""}
        <div class="sign"><div>${tr("付款人","Paid By")}</div><div>${tr("收款人","Received By")}</div></div>
        ${if (h.footer.isNotBlank()) "<div class=\"foot\">${e(h.footer)}</div>" else ""}
        </body></html>"""
        }

        // The items table has eight columns, matching the eight cells in each row string above.
        // The totals show subtotal, tax and total, then one row per payment. The receipt number
        // row is added only when receiptNo is not blank.
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><style>
            @page { size: A4; margin: 14mm 12mm; }
            body { font-family: sans-serif; font-size: 11pt; color: #000; }
            .top { display: flex; justify-content: space-between; align-items: flex-start; border-bottom: 2px solid #000; padding-bottom: 8px; }
            .co { font-size: 17pt; font-weight: bold; }
            .t { font-size: 18pt; font-weight: bold; text-align: right; }
            .info { display: flex; justify-content: space-between; margin: 12px 0; gap: 20px; }
            .info table td { padding: 1px 8px 1px 0; vertical-align: top; }
            .lbl { color: #444; }
            table.items { width: 100%; border-collapse: collapse; margin-top: 6px; }
            table.items th { border-top: 1px solid #000; border-bottom: 1px solid #000; text-align: left; padding: 5px 4px; font-size: 10pt; }
            table.items td { padding: 5px 4px; border-bottom: 1px solid #ddd; vertical-align: top; }
            .r, table.items th.r { text-align: right; } .c, table.items th.c { text-align: center; } .s { font-size: 9pt; color: #555; }
            .tot { margin-left: auto; width: 45%; margin-top: 10px; border-collapse: collapse; }
            .tot td { padding: 3px 4px; } .tot .g td { font-size: 14pt; font-weight: bold; border-top: 2px solid #000; }
            .foot { margin-top: 28px; text-align: center; color: #333; }
            .logo { max-height: 22mm; max-width: 60mm; display: block; margin-bottom: 4px; }
            .sign { display: flex; justify-content: space-between; margin-top: 50px; }
            .sign div { width: 40%; border-top: 1px solid #000; padding-top: 4px; text-align: center; font-size: 10pt; }
        </style></head><body>
        <div class="top"><div>${logoTag}${if (h.company.isNotBlank()) "<div class=\"co\">${e(h.company)}</div>" else ""}<div>${h.lines.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("<br>") { e(it) }}</div></div>
          <div class="t">$title</div></div>
        <div class="info">
          <table><tr><td class="lbl">${tr("客户","Bill To")}</td><td><b>${e(d.customerName)}</b><br>${e(d.customerCode)}</td></tr></table>
          <table><tr><td class="lbl">${tr("单号","Doc No")}</td><td><b>${e(d.docNo)}</b></td></tr>
                 <tr><td class="lbl">${tr("日期","Date")}</td><td>${e(Dates.date(d.docDate))}</td></tr>
                 ${if (d.ref.isNotBlank()) "<tr><td class=\"lbl\">${tr("参考号","Ref")}</td><td>${e(d.ref)}</td></tr>" else ""}
                 ${if (d.createdBy.isNotBlank()) """<tr><td class="lbl">${tr("开单人","Issued By")}</td><td>${e(d.createdBy)}</td></tr>""" else ""}</table>
        </div>

        <table class="items"><tr><th class="c">#</th><th>${tr("货号","Item Code")}</th><th>${tr("描述","Description")}</th><th class="r">${tr("数量","Qty")}</th><th>UOM</th>
          <th class="r">${tr("单价","Unit Price")}</th><th class="r">${tr("折扣","Disc")}</th><th class="r">${tr("金额","Amount")}</th></tr>
          $rows</table>
        <table class="tot"><tr><td>${tr("小计","Subtotal")}</td><td class="r">${Money.format(d.subtotal)}</td></tr>
          <tr><td>${tr("税额","Tax")}</td><td class="r">${Money.format(d.taxTotal)}</td></tr>
          <tr class="g"><td>${tr("总额 (RM)","TOTAL (RM)")}</td><td class="r">${Money.format(d.total)}</td></tr>
          ${d.payments.joinToString("") { "<tr><td>${e(it.method)}${if (it.ref.isNotBlank()) " ${e(it.ref)}" else ""}</td><td class=\"r\">${Money.format(it.amount)}</td></tr>" }}
          ${if (d.receiptNo.isNotBlank()) "<tr><td class=\"s\">${tr("收据","Receipt")}</td><td class=\"r s\">${e(d.receiptNo)}</td></tr>" else ""}</table>
        ${if (d.remark.isNotBlank()) "<p><span class=\"lbl\">${tr("备注","Remark")}:</span> ${e(d.remark)}</p>" else ""}
        ${if (h.footer.isNotBlank()) "<div class=\"foot\">${e(h.footer)}</div>" else ""}
        </body></html>"""
    }
}
