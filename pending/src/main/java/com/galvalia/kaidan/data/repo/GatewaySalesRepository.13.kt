/*
 * Uploads locally stored pending sales documents oldest first, then checks for receipts still
 * awaited, all under one mutex so overlapping calls cannot send the same document twice. A send
 * failure without settlement stops the remaining sends, and a receipt still awaited and not failed
 * stops the remaining receipt checks. Afterwards it pushes unsynced data, ignoring any failure,
 * and reports counts plus the last error seen.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewaySalesRepository(
    private val store: LocalStore,
) : SalesRepository {

    /**
     * Only calls on this same repository instance are serialized by this lock.
     */
    private val createLock = Mutex()

    private companion object

    override suspend fun uploadPending(): Result<UploadResult> = io {
        var ok = 0
        var fail = 0
        var lastError = ""
        // 送信とレシート取得はロック内で直列に行い、並行実行で同じ pending を二重に送らない。
        createLock.withLock {
            val pending = store.docs().docs
                .filter { it.isPending }
                .sortedBy { it.createdAtMillis }
            for (doc in pending) {
                val outcome = uploadOne(doc)
                if (outcome == null) {
                    // 送信に成功。
                    ok += 1
                } else {
                    // uploadOne returns null on success, otherwise a settled flag paired with the
                    // error text.
                    val (settled, err) = outcome
                    if (settled) {
                        // 売上は計上されたがエラーあり → 失敗として数えて次へ進む。
                        fail += 1
                        lastError = err
                        continue
                    }
                    // 送信自体が失敗 → 残りは次回に回す。
                    lastError = err
                    break
                }
            }
            // 受信待ちで失敗していないレシートを取りに行く。
            val settling = store.docs().docs
                .filter { it.receiptPending && !it.receiptFailed }
                .sortedBy { it.receiptDueAtMillis }
            for (doc in settling) {
                val after = settleReceipt(doc)
                if (!after.receiptPending) {
                    // 受信できた → 送信済み数に繰り上げ。
                    ok += 1
                } else {
                    lastError = after.receiptError
                    // まだ受信待ち → 残りは次回に回す。
                    if (!after.receiptFailed) break
                    fail += 1
                }
            }
        }
        // pushUnsynced の失敗は結果に影響させない。
        runCatching {
            pushUnsynced(store.docs())
        }
        // 残り = まだ送信していない (isPending) + まだ受信していない (receiptPending 未失敗)。
        val waiting = store.docs().docs.count {
            it.isPending || (it.receiptPending && !it.receiptFailed)
        }
        UploadResult(ok, fail, waiting, lastError)
    }
}
