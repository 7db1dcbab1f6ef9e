package com.galvalia.kaidan.print

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.core.content.FileProvider
import com.galvalia.kaidan.util.tr
import java.io.File
import java.io.FileOutputStream

/** A PDF of a document (the gateway's printout): saved in the cache, printed or shared. */
object PdfDoc {

    fun save(ctx: Context, docNo: String, bytes: ByteArray): File {
        val dir = File(ctx.cacheDir, "pdf").apply { mkdirs() }
        return File(dir, docNo.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".pdf").apply { writeBytes(bytes) }
    }

    /** Hands the PDF to the system print dialog (printer or Save as PDF). */
    fun print(ctx: Context, file: File, jobName: String) {
        val pm = ctx.getSystemService(PrintManager::class.java) ?: return
        pm.print(jobName, object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                                  cb: LayoutResultCallback, extras: Bundle?) {
                if (cancel?.isCanceled == true) { cb.onLayoutCancelled(); return }
                cb.onLayoutFinished(PrintDocumentInfo.Builder(file.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
            }

            override fun onWrite(pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cancel: CancellationSignal?,
                                 cb: WriteResultCallback) {
                runCatching {
                    file.inputStream().use { i -> FileOutputStream(dest.fileDescriptor).use { i.copyTo(it) } }
                }.onSuccess { cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
                    .onFailure { cb.onWriteFailed(it.message) }
            }
        }, null)
    }

    fun share(ctx: Context, file: File, docNo: String) {
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, docNo)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, tr("分享 PDF", "Share PDF")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
