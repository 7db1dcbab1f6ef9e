/*
 * Uploads one locally stored sales document and writes the outcome back to the local store. On
 * success the posted copy replaces the local one. On a duplicate-number rejection the code looks
 * for a matching remote document from an earlier send, and otherwise renumbers the document from
 * its counter and retries. Any other failure is saved on the document, and maybeSent tells the
 * next sync to check the server first.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr
import java.io.IOException
import kotlin.math.abs

/**
 * 销售单仓库。
 */
class GatewaySalesRepository(
    private val store: LocalStore,
    private val series: suspend () -> String,   // 取当前单号序列段（为空时沿用原单号中的序列段）
) : SalesRepository {

    /** 单张上传。成功返回 null；失败返回（是否为数据错误, 错误信息）。 */
    private suspend fun uploadOne(doc: SalesDoc): Pair<Boolean, String>? {
        val prefix = LocalStore.prefix(doc.docType)
        var cur = doc
        var tries = 0
        while (true) {
            try {
                val posted = post(cur, cur.docNo)
                // Keeps the local createdAt and clears the failure fields, so a later sync treats
                // the document as done.
                val synced = posted.copy(createdAt = cur.createdAt, status = "", message = "", maybeSent = false)
                replaceDoc(cur.docNo, synced)
                if (synced.receiptPending) settleReceipt(synced)
                return null
            } catch (e: ApiException) {
                // 单号已存在：可能已发送过时先核对远端同号单据，否则递增计数器换号重试（最多 30 次）。
                val exists = e.isAlreadyExists()
                if (exists) {
                    // 仅在此前可能已发送时核对远端单据。
                    if (cur.maybeSent) {
                        // A failed lookup becomes null, so it counts as no match and the code
                        // renumbers.
                        val remote = runCatching {
                            findRemote(cur.docType, cur.docNo)
                        }.getOrNull()
                        // Example: a local total of 100.00 and a remote NetTotal of 100.004 match.
                        // The customer code is compared without case, and the remote date only has
                        // to start with the local date.
                        val matches = remote != null &&
                            remote.str("DebtorCode").equals(cur.customerCode, true) &&
                            remote.str("DocDate").startsWith(cur.docDate) &&
                            abs(
                                    remote.num("NetTotal", "FinalTotal", "Total") - cur.total
                                ) < 0.01
                        if (matches) {
                            replaceDoc(
                                cur.docNo,
                                cur.copy(docKey = remote!!.str("DocKey"), status = "", message = "", maybeSent = false),
                            )
                            return null
                        }
                    }
                    // The post-increment lets tries 0 to 29 pass, so the code renumbers at most 30
                    // times. A 31st conflict falls through to the error handling below.
                    if (tries++ < 30) {
                        val st = store.updateDocs { d ->
                            d.copy(counters = d.counters + (prefix to ((d.counters[prefix] ?: 0) + 1)))
                        }
                        // For example, "SO-A1-0005" gives "A1". A number with no dash gives an
                        // empty series.
                        val srs = series().ifBlank { cur.docNo.split('-').getOrElse(1) { "" } }
                        val no = makeDocNo(prefix, srs, st.counters[prefix] ?: 0)
                        // Only the first number is kept in oldDocNo, because ifBlank leaves an
                        // existing value unchanged.
                        val next = cur.copy(docNo = no, oldDocNo = cur.oldDocNo.ifBlank { cur.docNo }, maybeSent = false)
                        replaceDoc(cur.docNo, next)
                        cur = next
                        continue
                    }
                }
                return if (e.isDataError()) {
                    val err = e.message ?: ""
                    replaceDoc(cur.docNo, cur.copy(status = "failed", message = err))
                    true to err
                } else {
                    // 可重试错误：标记为可能已发送，留待下次同步
                    val errMsg = e.message ?: ""
                    // The status stays as it was. maybeSent set to true makes the next conflict
                    // look up the remote document.
                    replaceDoc(cur.docNo, cur.copy(message = errMsg, maybeSent = true))
                    false to errMsg
                }
            } catch (e: IOException) {
                // 无法确定请求是否已到达服务器，按异常判断是否可能已发送。
                val no = tr("没有网络", "No internet connection")
                replaceDoc(
                    cur.docNo,
                    cur.copy(
                        message = no,
                        maybeSent = cur.maybeSent || e.mayHaveReachedServer(),
                    ),
                )
                return false to no
            }
        }
    }

    private companion object
}
