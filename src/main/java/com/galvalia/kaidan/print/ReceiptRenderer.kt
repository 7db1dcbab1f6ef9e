/*
 * Renders a sales document and its print header into a white ARGB bitmap for a thermal printer
 * head. render first builds a top-to-bottom list of Block values (logo, header, title, fields,
 * item lines, totals, payments, e-Invoice QR, footer), each of which reports its own height. The
 * summed heights size the bitmap. A second pass walks the same list, drawing each block at a
 * running y offset. Text sizes come from ReceiptDesign and are scaled by the head width relative
 * to 384 px.
 */
package com.galvalia.kaidan.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.taxLabel
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.plain
import com.galvalia.kaidan.util.tr

/**
 * Draws a sales document as a receipt bitmap for the thermal printer.
 */
object ReceiptRenderer {

    /** Printable width in px: 576 for 80mm paper, 384 otherwise. */
    fun widthFor(paperMm: Int): Int = if (paperMm == 80) 576 else 384

    /**
     * "L" maps to normal alignment and "R" to opposite; any other code, including an empty one,
     * centres.
     */
    private fun alignOf(a: String): Layout.Alignment = when (a) {
        "L" -> Layout.Alignment.ALIGN_NORMAL; "R" -> Layout.Alignment.ALIGN_OPPOSITE; else -> Layout.Alignment.ALIGN_CENTER
    }

    fun render(doc: SalesDoc, h: PrintHeader, widthPx: Int, d: ReceiptDesign = ReceiptDesign()): Bitmap {
        // Sizes are authored at the 384px baseline and scaled for wider heads.
        val s = widthPx / 384f
        val pad = (6f * s).toInt()
        // inner is the width text wraps to: 372 px on a 384 px head.
        val inner = widthPx - pad * 2

        val body = paint(s, d.bodySize)
        val bold = paint(s, d.bodySize, bold = true)
        // Small text is 86% of body size, floored at MIN_SIZE; a body size of 24 gives 20.
        val small = paint(s, (d.bodySize * 0.86f).toInt().coerceAtLeast(ReceiptDesign.MIN_SIZE))
        // Big text is 133% of body size with truncation, so 24 gives 31.
        val big = paint(s, (d.bodySize * 1.33f).toInt(), bold = true)
        val companyP = paint(s, d.companySize, d.companyBold)
        val headerP = paint(s, d.headerSize, d.headerBold)
        val footerP = paint(s, d.footerSize, d.footerBold)
        val titleAlign = Layout.Alignment.ALIGN_CENTER

        // ── lay out every line as a block first, so we know the total height ──
        val blocks = ArrayList<Block>()

        // logo, sized per the design
        if (d.logo.isNotBlank()) {
            // The logo width is a percentage of inner, clamped to 20..100; a value of 50 on a 384
            // px head gives 186 px.
            val wPx = (inner * d.logoWidth.coerceIn(20, 100) / 100f).toInt()
            val logo = LogoImage.forPrint(d.logo, wPx, d.logoDither)
            // When no logo bitmap is produced, neither the image nor its spacing is added.
            if (logo != null) { blocks += Block.Image(logo, d.logoAlign); blocks += Block.Space((6f * s).toInt()) }
        }
        if (h.company.isNotBlank()) blocks += text(inner, h.company, companyP, alignOf(d.companyAlign))
        // Each non-empty header line is trimmed and wrapped as its own text block.
        h.lines.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { blocks += text(inner, it, headerP, alignOf(d.headerAlign)) }

        blocks += Block.Space((8f * s).toInt())
        if (d.showTitle) {
            // Because this when is used as an expression with no else, it must cover each DocType,
            // so a new type needs a title here.
            val title = when (doc.docType) {
                DocType.CASH_SALE -> tr("现金销售单 CASH SALE", "CASH SALE")
                DocType.INVOICE -> tr("发票 INVOICE", "INVOICE")
                DocType.SALES_ORDER -> tr("销售订单 SALES ORDER", "SALES ORDER")
                DocType.RECEIPT -> tr("收据 OFFICIAL RECEIPT", "OFFICIAL RECEIPT")
            }
            blocks += text(inner, title, bold, titleAlign)
            blocks += Block.Space((6f * s).toInt())
        }

        // Rows keep the label on the left and the value on the right of a single line, without
        // wrapping.
        if (d.showDocNo) blocks += Block.Row(tr("单号", "Doc No"), doc.docNo, body)
        if (d.showDate) blocks += Block.Row(tr("日期", "Date"), Dates.date(doc.docDate), body)
        if (d.showRef && doc.ref.isNotBlank()) blocks += Block.Row(tr("参考号", "Ref"), doc.ref, body)
        if (d.showCustomer) blocks += text(inner, tr("客户：", "Customer: ") + doc.customerName, body)
        // The customer code is never printed on cash sales.
        if (d.showCustomerCode && doc.customerCode.isNotBlank() && doc.docType != DocType.CASH_SALE) {
            blocks += text(inner, tr("客户代码：", "A/C: ") + doc.customerCode, small)
        }

        // A rule's height is vertical space, and the dashed line is drawn through its middle.
        blocks += Block.Rule((14f * s).toInt())

        // Items are numbered from 1.
        doc.lines.forEachIndexed { i, line ->
            blocks += text(inner, "${i + 1}. ${line.description}", body)
            if (d.showItemCode && line.itemCode.isNotBlank()) blocks += text(inner, "   ${line.itemCode}", small)
            val qty = plain(line.qty) + (if (d.showUom) " ${line.uom}" else "")
            // The left text of a row is ellipsized at draw time if it would reach the amount.
            blocks += Block.Row("   $qty x ${Money.format(line.unitPrice)}", Money.format(line.lineSubtotal), body)
            if (d.showDiscount && line.discount > 0) {
                blocks += Block.Row(tr("   折扣", "   Discount"), "-" + Money.format(line.discount), small)
            }
            if (d.showLineTax && line.taxRate > 0) {
                blocks += Block.Row("   ${taxLabel(line.taxRate)}", Money.format(line.lineTax), small)
            }
            if (d.showSerials && line.serials.isNotEmpty()) {
                blocks += text(inner, "   S/N: ${line.serials.joinToString(", ")}", small)
            }
            blocks += Block.Space((3 * s).toInt())
        }

        // Knock-offs are printed whenever present; no design flag controls them.
        if (doc.knockOffs.isNotEmpty()) {
            blocks += text(inner, tr("付款单据", "Payment for"), bold)
            doc.knockOffs.forEach {
                blocks += Block.Row("  ${it.docNo}  ${Dates.date(it.docDate)}", Money.format(it.amount), body)
            }
        }

        blocks += Block.Rule((14f * s).toInt())
        // The subtotal is hidden on RECEIPT documents.
        if (d.showSubtotal && doc.docType != DocType.RECEIPT) {
            blocks += Block.Row(tr("小计", "Subtotal"), Money.format(doc.subtotal), body)
        }
        if (d.showTax && doc.taxTotal > 0) blocks += Block.Row(tr("税额", "Tax"), Money.format(doc.taxTotal), body)
        blocks += Block.Space((4f * s).toInt())
        // The total is printed on every document, in the big bold paint.
        blocks += Block.Row(tr("总额 (RM)", "TOTAL (RM)"), Money.format(doc.total), big)
        if (doc.voided) blocks += text(inner, "*** " + tr("已作废 VOID", "VOID") + " ***", big, titleAlign)

        if (d.showPayments) {
            if (doc.payMethod.isNotBlank()) blocks += Block.Row(tr("付款", "Paid by"), doc.payMethod, body)
            // itemised payments, one row per method
            if (doc.payments.isNotEmpty()) {
                blocks += Block.Space((4f * s).toInt())
                doc.payments.forEach { p ->
                    val label = p.method + if (p.ref.isNotBlank()) " ${p.ref}" else ""
                    blocks += Block.Row(label, Money.format(p.amount), body)
                }
                // The receipt number appears only when itemised payments exist.
                if (doc.receiptNo.isNotBlank()) blocks += Block.Row(tr("收据", "Receipt"), doc.receiptNo, small)
            }
        }
        if (d.showRemark && doc.remark.isNotBlank()) {
            blocks += Block.Space((6f * s).toInt())
            blocks += text(inner, tr("备注：", "Remark: ") + doc.remark, small)
        }

        blocks += Block.Rule((14f * s).toInt())

        // e-Invoice section: centered label, QR of the share link, then the UUID.
        // Skipped when the e-Invoice is cancelled or invalid.
        val einv = d.showEInvoiceQr && doc.einvLink.isNotBlank() &&
            !doc.einvStatus.contains("cancel", true) && !doc.einvStatus.contains("invalid", true)
        if (einv) {
            blocks += text(inner, tr("电子发票 e-Invoice", "e-Invoice"), bold, titleAlign)
            // The QR side is a percentage of inner, clamped to 30..100.
            val qrPx = (inner * d.qrSize.coerceIn(30, 100) / 100f).toInt()
            // If no QR bitmap is produced, the label and UUID are still printed.
            QrCode.bitmap(doc.einvLink, qrPx)?.let { blocks += Block.Image(it) }
            if (doc.einvUuid.isNotBlank()) blocks += text(inner, "UUID: ${doc.einvUuid}", small, titleAlign)
            blocks += Block.Space((6f * s).toInt())
            blocks += Block.Rule((14f * s).toInt())
        }

        // footer text, then the printed time and the printing user
        if (h.footer.isNotBlank()) blocks += text(inner, h.footer, footerP, alignOf(d.footerAlign))
        // Holds the printed time, the user, both joined by " · ", or nothing.
        val footRow = listOfNotNull(
            if (d.showPrintedTime) tr("打印时间 ", "Printed ") + Dates.now() else null,
            if (d.showUser && doc.createdBy.isNotBlank()) doc.createdBy else null,
        ).joinToString(" · ")
        // When both parts are off, the string is empty and no block is added.
        if (footRow.isNotBlank()) blocks += text(inner, footRow, small, titleAlign)

        blocks += Block.Space((16 * s).toInt()) // a clean tear margin

        // ── measure, then draw ──
        val totalH = blocks.sumOf { it.height } + pad
        // The height is clamped to at least 1 because createBitmap rejects a zero height.
        val bmp = Bitmap.createBitmap(widthPx, totalH.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).apply { drawColor(Color.WHITE) }
        // The dash pattern is 6 units on and 4 off, scaled with the stroke.
        val rulePaint = Paint().apply {
            color = Color.BLACK; strokeWidth = 2f * s; style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(6f * s, 4f * s), 0f)
        }

        var y = pad.toFloat()
        for (b in blocks) {
            when (b) {
                is Block.Text -> {
                    // The layout draws at its own origin, so the canvas is moved to (pad, y) and
                    // restored afterwards.
                    canvas.save(); canvas.translate(pad.toFloat(), y); b.layout.draw(canvas); canvas.restore()
                }
                is Block.Row -> {
                    // ascent is negative, so subtracting it puts the top of the text at y.
                    val baseline = y - b.paint.fontMetrics.ascent
                    val rightW = b.paint.measureText(b.right)
                    // An 8 px (scaled) gap is kept before the amount; the fit width never drops
                    // below 10 px.
                    val leftFit = (inner - rightW - 8f * s)
                    // ellipsize the left side so a long name never overruns the price
                    val left = TextUtils.ellipsize(b.left, b.paint, leftFit.coerceAtLeast(10f), TextUtils.TruncateAt.END).toString()
                    canvas.drawText(left, pad.toFloat(), baseline, b.paint)
                    // The amount is right-aligned to the inner edge.
                    canvas.drawText(b.right, pad + inner - rightW, baseline, b.paint)
                }
                is Block.Rule -> {
                    val ry = y + b.height / 2f
                    canvas.drawLine(pad.toFloat(), ry, (pad + inner).toFloat(), ry, rulePaint)
                }
                is Block.Space -> Unit
                is Block.Image -> {
                    // With equal padding on both sides, centring on the full width also centres
                    // within inner.
                    val ix = when (b.align) {
                        "L" -> pad.toFloat()
                        "R" -> (pad + inner - b.bmp.width).toFloat()
                        else -> (widthPx - b.bmp.width) / 2f
                    }
                    canvas.drawBitmap(b.bmp, ix, y, null)
                }
            }
            // The same height used for measuring advances y, so the drawing ends where the bitmap
            // does.
            y += b.height
        }
        return bmp
    }

    /**
     * The size is clamped to the design limits before scaling, so a 576 px head draws MIN_SIZE
     * text at 1.5 times MIN_SIZE.
     */
    private fun paint(s: Float, size: Int, bold: Boolean = false): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = size.coerceIn(ReceiptDesign.MIN_SIZE, ReceiptDesign.MAX_SIZE) * s
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

    private fun text(inner: Int, t: String, p: TextPaint, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL): Block.Text {
        // The text wraps to inner, and with include-pad off the height covers only the line
        // metrics.
        val layout = StaticLayout.Builder.obtain(t, 0, t.length, p, inner)
            .setAlignment(align).setIncludePad(false).build()
        return Block.Text(layout)
    }

    // Small block model so measuring and drawing can never drift apart.
    private sealed interface Block {
        val height: Int
        class Text(val layout: StaticLayout) : Block { override val height get() = layout.height }
        class Row(val left: String, val right: String, val paint: TextPaint) : Block {
            /**
             * A row's height is one line of font spacing plus 2 px, truncated to an integer.
             */
            override val height get() = (paint.fontSpacing + 2).toInt()
        }
        class Rule(override val height: Int) : Block
        class Space(override val height: Int) : Block
        /**
         * An image with no alignment is centred.
         */
        class Image(val bmp: android.graphics.Bitmap, val align: String = "C") : Block { override val height get() = bmp.height }
    }
}
