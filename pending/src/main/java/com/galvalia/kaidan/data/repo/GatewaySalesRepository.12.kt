/*
 * Voids a sales document through the gateway and mirrors the void in the local store, with helpers
 * that sort gateway and network errors. voidDoc holds createLock while it finds the local copy,
 * rejects documents that cannot be voided, voids any linked receipt before the document itself,
 * then saves a voided copy locally. Gateway errors saying the item is already void count as
 * success, so a retry after a half-finished void completes. Once the lock is released it tries to
 * push unsynced documents and ignores any failure there.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.tr
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
) : SalesRepository {

    private companion object

    /**
     * Held across the whole read, void and replace sequence in voidDoc, so two concurrent voids
     * cannot both read the same unvoided local copy.
     */
    private val createLock = Mutex()
    var onPending: () -> Unit = {}

    override suspend fun voidDoc(type: DocType, docNo: String, by: String): Result<SalesDoc> = io {
        val doc = createLock.withLock {
            // 后台回报"已作废"时视为成功
            fun ok(e: ApiException): Boolean =
                e.message.orEmpty().contains("already", ignoreCase = true) &&
                    e.message.orEmpty().contains("void", ignoreCase = true)

            val local = store.docs().docs.find { it.docType == type && it.docNo == docNo }
                ?: throw ApiException(tr("找不到单据", "Document not found"))
            // A locally voided copy is returned as is, with no gateway call, so calling voidDoc
            // twice is harmless.
            if (local.voided) return@withLock local
            local.voidBlock()?.let { throw ApiException(it) }
            // Without a gateway DocKey there is nothing on the server to void.
            if (!local.isUploaded || local.docKey.isBlank())
                throw ApiException(tr("这张单还没存入后台，请用「删除」。", "This document is not in AutoCount yet - use Delete instead."))
            if (local.transferredTo.isNotBlank())
                throw ApiException(tr("这张销售订单已转成 ${local.transferredTo}，不能作废。", "This Sales Order was transferred to ${local.transferredTo} and cannot be voided."))
            if (local.docType == DocType.CASH_SALE)
                throw ApiException(tr("现金销售暂时不能在 App 作废：经网关作废后，它自动产生的付款不会一起取消。请在 AutoCount 里作废，或等 DAXONET 修正。",
                    "Cash Sales cannot be voided in the app yet: through the gateway, the Cash Sale's automatic payment is not cancelled with it. Void it in AutoCount, or wait for a DAXONET fix."))
            // 先作废关联收款，再作废单据
            var receiptKey = local.receiptKey.ifBlank { null }?.takeIf { it != "?" }
            if (local.docType == DocType.RECEIPT) receiptKey = null // 本单就是收据，下面直接作废单据
            // 单据没记收款 DocKey 但有付款时，按「Payment for 单号」描述去查；查不到就不作废收款
            else if (receiptKey == null && local.payments.isNotEmpty()) receiptKey = runCatching {
                rowsOf(gw.get("arreceipts", query = mapOf("filter" to "Description eq 'Payment for ${local.docNo.replace("'", "''")}'", "pageSize" to "1")))
                    .firstOrNull()?.str("DocKey")
            }.getOrNull()?.takeIf { it.isNotBlank() }
            if (receiptKey != null) {
                // If the receipt void fails for any reason other than already being void, the
                // exception leaves the document unvoided on the server and unchanged locally.
                try { gw.action("arreceipts", receiptKey, "void") }
                catch (e: ApiException) {
                    if (!ok(e)) throw e
                }
            }
            try { gw.action(entityOf(local.docType), local.docKey, "void") }
            catch (e: ApiException) {
                val m = e.message ?: ""
                // This message is replaced with guidance but keeps the original httpCode.
                if (m.contains("cancel e-Invoice", ignoreCase = true)) {
                    throw ApiException(
                        tr("这张单已提交 e-Invoice（MyInvois），不能直接作废。请在 AutoCount 先取消 e-Invoice（提交后 72 小时内），或开 Credit Note。",
                            "This document was submitted as an e-Invoice (MyInvois) and cannot be voided directly. Cancel the e-Invoice in AutoCount first (within 72 hours of submitting), or issue a Credit Note."),
                        e.httpCode,
                    )
                }
                if (!ok(e)) throw e
            }
            // The voided copy is written only after every gateway call has succeeded or reported
            // the item as already void.
            local.copy(
                voided = true,
                modifiedAt = System.currentTimeMillis(),
                modifiedBy = by,
            ).also { replaceDoc(local.docNo, it) }
        }
        // 锁外补提交未同步的单据；失败不影响作废结果
        runCatching { pushUnsynced(store.docs()) }
        doc
    }

    /**
     * A non-blank reason is appended in parentheses, for example "timeout" adds " (timeout)".
     */
    private fun serialsNeedOnline(reason: String): ApiException =
        ApiException(
            tr("有序号 (S/N) 的单据必须联网才能保存，不能离线开单。请连接网络后再按保存（草稿可先储存）。",
                "Documents with serial numbers (S/N) can only be saved online, not offline. Connect to the internet and save again (you can save it as a draft first).") +
                (if (reason.isNotBlank()) " ($reason)" else "")
        )

    /**
     * The case-insensitive match on "already exist" also covers "already exists" and "Already
     * Exists".
     */
    private fun ApiException.isAlreadyExists(): Boolean =
        message.orEmpty().contains("already exist", ignoreCase = true)

    // 连不上服务器的错误说明请求没有发出；其他 IO 错误时请求可能已到达服务器
    private fun IOException.mayHaveReachedServer(): Boolean =
        this !is UnknownHostException && this !is ConnectException && this !is NoRouteToHostException &&
            !message.orEmpty().contains("failed to connect", ignoreCase = true)
}
