/*
 * Creates a sales document for this device. It numbers the document from the device series and a
 * counter kept per prefix, then posts it to the gateway. If the post fails or the gateway cannot
 * be reached, it keeps a pending local copy where that is allowed. The numbering and local write
 * run under createLock, and so does any later receipt settling, so two creations cannot take the
 * same sequence. The push of unsynced docs runs after the lock is released, and the aging cache is
 * cleared on every creation.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.totals
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException

/**
 * Passing in a shared Mutex serializes these sections with any other holder of the same lock.
 */
class GatewaySalesRepository(
    private val store: LocalStore,
    private val api: GatewayClient,
    private val series: suspend () -> String,
    private val isWriter: () -> Boolean = { true },
    /** Serializes document-number allocation and receipt settling. */
    private val createLock: Mutex = Mutex(),
) : SalesRepository {

    private companion object

    // @Volatile makes the null written by createDoc visible to threads that read the cache later;
    // createDoc only ever clears it.
    @Volatile
    private var agingCache: Pair<Long, Map<String, Pair<Double, Double>>>? = null

    /* ===================== create ===================== */

    override suspend fun createDoc(doc0: SalesDoc): Result<SalesDoc> = io {
        // Drop the cached aging data before a new doc changes it.
        agingCache = null
        // Under a single lock, compute the next docNo and write it
        // locally. The push runs outside, after the lock.
        val created = createLock.withLock {
            // The series is read once per creation inside the lock, so every retry in the loop
            // below uses the same series.
            val series = series()
            // Without a series this device cannot number documents.
            if (series.isBlank()) {
                throw ApiException(
                    tr("还没有取得本机单号系列，请连接网络后在「设置 → 授权」点「刷新授权状态」。",
                       "This device has no document series yet. Connect to the internet and tap Settings → License → Refresh Status.")
                )
            }
            val prefix = LocalStore.prefix(doc0.docType)
            // Totals are always recomputed from the lines, replacing any subtotal, tax or total
            // the caller set.
            val t = doc0.lines.totals()
            val doc = doc0.copy(
                subtotal = t.subtotal,
                tax = t.tax,
                total = t.total,
                createdAt = System.currentTimeMillis(),
            )
            // A non-SO doc with serialized lines has no offline path: a
            // network miss fails instead of writing a local-only doc.
            val needsServer = doc.docType != DocType.SALES_ORDER &&
                doc.lines.any { it.serials.isNotEmpty() || it.hasSerial }
            // For example, counters[prefix] = 41 gives seq 42, and a prefix with no counter starts
            // at 1.
            var seq = (store.docs().counters[prefix] ?: 0) + 1
            var attempts = 0
            var finished: SalesDoc
            while (true) {
                val docNo = makeDocNo(prefix, series, seq)
                try {
                    // Post to the server. Offline (IOException) falls
                    // through to a local save.
                    finished = post(doc, docNo)
                    break
                } catch (e: ApiException) {
                    // The number is already used: record it as used and
                    // move to the next one.
                    if (e.isAlreadyExists() && attempts < 30) {
                        // After 30 collisions the exception falls through to the checks below, so
                        // a non-data error still saves a pending doc under the last number tried.
                        // maxOf keeps the stored counter from moving backward.
                        attempts++
                        store.updateDocs { d ->
                            d.copy(counters = d.counters + (prefix to maxOf(seq, d.counters[prefix] ?: 0)))
                        }
                        seq++
                        continue
                    }
                    // A data error is not transient: surface it to the user.
                    if (e.isDataError) throw e
                    // A null message becomes an empty errorMessage on the pending doc.
                    val reason = e.message
                    if (needsServer) {
                        throw serialsNeedOnline(reason ?: "")
                    }
                    finished = doc.copy(
                        docNo = docNo,
                        status = "pending",
                        errorMessage = reason ?: "",
                        receiptPending = true,
                    )
                    break
                } catch (e: IOException) {
                    if (needsServer) {
                        // No offline path for this doc: fail with a clear reason.
                        throw serialsNeedOnline(tr("没有网络", "No internet connection"))
                    }
                    finished = doc.copy(
                        docNo = docNo,
                        status = "pending",
                        errorMessage = tr("没有网络", "No internet connection"),
                        // Only flag the receipt for a later settle when the
                        // record may have reached the server and only the
                        // reply was lost.
                        receiptPending = e.mayHaveReachedServer(),
                    )
                    break
                }
            }
            // The loop always sets finished before it breaks or throws, so this copy is the doc
            // that gets stored.
            val result = finished
            // Store the doc, bump the counter, link the source SO to this
            // doc and queue both for sync.
            store.updateDocs { d ->
                val docs = d.docs.map {
                    // Only the sales order whose docNo equals fromSo is marked converted, and a
                    // blank fromSo links nothing.
                    if (!result.fromSo.isBlank() &&
                        it.docType == DocType.SALES_ORDER &&
                        it.docNo == result.fromSo
                    ) {
                        it.copy(convertedTo = result.docNo)
                    } else {
                        it
                    }
                }
                // filterNot followed by append replaces any doc with the same number instead of
                // duplicating it, and distinct keeps unsynced free of repeats. For example, a post
                // that succeeds at seq 42 leaves the counter at 42, so the next creation tries 43.
                d.copy(
                    counters = d.counters + (prefix to maxOf(seq, d.counters[prefix] ?: 0)),
                    docs = docs.filterNot { it.docNo == result.docNo } + result,
                    unsynced = (d.unsynced + result.docNo +
                        listOfNotNull(if (result.fromSo.isBlank()) null else result.fromSo)).distinct(),
                )
            }
            result
        }
        // A receipt that may not have gone through is settled under the lock.
        val settled = if (created.receiptPending) {
            // The first lock has already been released here, so other creations can run before
            // this settle takes the lock again.
            createLock.withLock { settleReceipt(created) }
        } else {
            created
        }
        // Outside the lock, try to push unsynced docs; a failure is ignored here.
        runCatching { pushUnsynced(store.docs()) }
        // Notify when the doc stays pending or its receipt is unsettled.
        if (settled.isPending || settled.receiptPending) onPending()
        // The result is the settled doc when a receipt check ran, and otherwise the doc exactly as
        // stored.
        settled
    }
}
