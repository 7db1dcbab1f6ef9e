/*
 * Holds the home screen's Compose-observable state and its three actions. load fetches four
 * document kinds at once from the repository and merges them into a newest-ten list. sync and
 * uploadNow push pending documents and report the outcome through their own busy flag and message.
 * sync finishes by calling load, and uploadNow finishes by notifying the container that documents
 * changed.
 */
package com.galvalia.kaidan.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class HomeViewModel(private val container: AppContainer) : ViewModel() {

    var recent by mutableStateOf<List<SalesDoc>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var syncing by mutableStateOf(false); private set
    /**
     * The Boolean marks success and the String is the text to show.
     */
    var syncMsg by mutableStateOf<Pair<Boolean, String>?>(null); private set
    var uploading by mutableStateOf(false); private set
    var uploadMsg by mutableStateOf<String?>(null); private set
    /** Denied rights, "<apiCode>:view" / "<apiCode>:new", that disable the home cards. */
    var denied by mutableStateOf<Set<String>>(emptySet()); private set

    /** 并发拉取多种单据用于展示最近单据；先读取一次本地基础资料。绝不做上传。 */
    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            // The denied rights come from the local master data; any exception is swallowed, so a
            // failed local read never sets error or stops the fetch.
            runCatching {
                denied = container.repository.localStore?.master()?.denied.orEmpty()
            } // 读取失败不报错
            // The four requests run concurrently in viewModelScope and are awaited in list order.
            val deferred = listOf(
                async { container.repository.listDocs(DocType.CASH_SALE, "") },
                async { container.repository.listDocs(DocType.INVOICE, "") },
                async { container.repository.listDocs(DocType.SALES_ORDER, "") },
                async { container.repository.listDocs(DocType.RECEIPT, "") },
            )
            val all = mutableListOf<SalesDoc>()
            // A failure does not drop the other lists. Each failure overwrites error, so the last
            // failing type in list order decides the message.
            for (d in deferred.map { it.await() })
                d.onSuccess { all += it }
                    .onFailure { error = it.message ?: tr("读取失败", "Failed to load") }
            // The key joins apiCode and docNo, and distinctBy keeps the first occurrence. Ties on
            // createdAt fall back to docDate, then docNo, all descending.
            recent = all.distinctBy { it.docType.apiCode + it.docNo }
                .sortedWith(
                    compareByDescending<SalesDoc> { it.createdAt }
                        .thenByDescending { it.docDate }
                        .thenByDescending { it.docNo },
                )
                .take(10)
            loading = false
        }
    }

    /** 显式同步按钮：先上传，再拉基础资料+单据缓存，然后刷新。 */
    fun sync() {
        // A tap while a previous sync still has syncing set does nothing.
        if (syncing) return
        viewModelScope.launch {
            syncing = true; syncMsg = null
            val repo = container.repository
            // The upload result is not used here.
            repo.uploadPending()
            val r = repo.syncMasterData()
            // A failed document sync counts as zero restored.
            val docsRestored = repo.syncDocs().getOrNull() ?: 0
            // For example, a master message "Done" with 3 restored documents becomes true to
            // "Done, restored 3 document(s)" in English.
            syncMsg = r.fold(
                onSuccess = { true to (it + if (docsRestored > 0) tr("，恢复 $docsRestored 张单据", ", restored $docsRestored document(s)") else "") },
                onFailure = { false to (it.message ?: tr("同步失败", "Sync failed")) },
            )
            syncing = false
            // load starts its own coroutine, which refreshes recent and denied.
            load()
        }
    }

    /**
     * 显式上传按钮：上传所有待上传单据。
     * 结果分类呈现：
     *  - waiting → “还不能上传：…”
     *  - failed → “上传 N 张，M 张失败”
     *  - 其他 → “已上传 N 张”
     */
    fun uploadNow() {
        if (uploading) return
        viewModelScope.launch {
            uploading = true; uploadMsg = null
            container.repository.uploadPending().fold(
                onSuccess = { r ->
                    uploadMsg = when {
                        // Waiting takes precedence over failed, so r.failed is not shown when
                        // r.waiting is positive.
                        r.waiting > 0 -> tr("还不能上传：${r.message}", "Could not upload yet: ${r.message}")
                        r.failed > 0 -> tr("上传 ${r.uploaded} 张，${r.failed} 张失败", "Uploaded ${r.uploaded}, ${r.failed} failed")
                        else -> tr("已上传 ${r.uploaded} 张", "Uploaded ${r.uploaded}")
                    }
                },
                onFailure = { uploadMsg = it.message },
            )
            uploading = false
            // This runs after both success and failure.
            container.notifyDocsChanged()
        }
    }

    fun logout() = container.logout()
}
