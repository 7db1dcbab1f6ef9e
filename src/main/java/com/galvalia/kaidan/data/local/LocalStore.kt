package com.galvalia.kaidan.data.local

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * On-device document store (offline-first).
 *
 * Layout — all JSON, all under context.filesDir:
 *  - local/docs-<key>.json   : counters, drafts, pending docs
 *  - local/master-<key>.json : customers + items cache
 *  - item_img/<key>/         : cached item images
 *
 * All mutations are serialized through a Mutex and written via a temp file
 * plus rename.
 */
class LocalStore(context: Context, key: String) {
    private val dir = File(context.filesDir, "local").apply { mkdirs() }
    /**
     * Replaces every character outside letters, digits, '_', '.' and '-' with '_' and keeps at
     * most 80 characters, so the key cannot add path separators to file names; e.g. "a/b c"
     * becomes "a_b_c".
     */
    private val safeKey = key.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80)
    private val docsFile = File(dir, "docs-$safeKey.json")
    private val masterFile = File(dir, "master-$safeKey.json")
    val imageDir: File = File(context.filesDir, "item_img/$safeKey").apply { mkdirs() }

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }
    private val lock = Mutex()

    // Published snapshots so the UI observes master/counts without re-reading disk.
    var masterSyncedAt by mutableStateOf(0L)
        private set
    var customerCount by mutableStateOf(0)
        private set
    var itemCount by mutableStateOf(0)
        private set
    // Rights refused at the last master-data sync ("<apiCode>:new" / "<apiCode>:view").
    var denied by mutableStateOf<Set<String>>(emptySet())
        private set
    var counters by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var pendingCount by mutableStateOf(0)
        private set
    var failedCount by mutableStateOf(0)
        private set
    var draftCount by mutableStateOf(0)
        private set

    private fun publish(d: LocalDocs) {
        counters = d.counters
        // A doc whose receipt is still pending counts as pending only until its receipt is marked
        // failed; from then on it counts as failed, so it never counts toward both totals.
        pendingCount = d.docs.count { it.isPending || (it.receiptPending && !it.receiptFailed) }
        failedCount = d.docs.count { it.isFailed || (it.receiptPending && it.receiptFailed) }
        draftCount = d.drafts.size
    }

    /**
     * A missing, unreadable or undecodable file yields the default, so a corrupt docs file reads
     * as empty and the next updateDocs overwrites it.
     */
    private fun <T> read(f: File, s: KSerializer<T>, default: T): T = runCatching {
        if (f.exists()) json.decodeFromString(s, f.readText()) else default
    }.getOrDefault(default)

    private fun <T> write(f: File, s: KSerializer<T>, v: T) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(json.encodeToString(s, v))
        // If the rename fails, the target is deleted and the rename is retried once; the result of
        // the retry is not checked.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }

    // ---------------- docs store (local folder) ----------------

    suspend fun docs(): LocalDocs = withContext(Dispatchers.IO) {
        lock.withLock { read(docsFile, LocalDocs.serializer(), LocalDocs()).also(::publish) }
    }

    /** Atomic read-modify-write of the docs file. Never run network inside fn. */
    suspend fun updateDocs(fn: (LocalDocs) -> LocalDocs): LocalDocs = withContext(Dispatchers.IO) {
        lock.withLock {
            // The read, fn and write all happen under the lock, so concurrent updates cannot lose
            // each other's changes; fn blocks every other store call while it runs.
            val next = fn(read(docsFile, LocalDocs.serializer(), LocalDocs()))
            write(docsFile, LocalDocs.serializer(), next)
            publish(next)
            next
        }
    }

    // ---------------- master cache ----------------

    private var masterCache: MasterData? = null

    suspend fun master(): MasterData = withContext(Dispatchers.IO) {
        lock.withLock {
            // After the first load, the in-memory copy is returned and the file is not read again;
            // saveMaster keeps the copy current.
            masterCache ?: read(masterFile, MasterData.serializer(), MasterData()).also(::setMaster)
        }
    }

    suspend fun saveMaster(m: MasterData) = withContext(Dispatchers.IO) {
        lock.withLock {
            write(masterFile, MasterData.serializer(), m)
            setMaster(m)
        }
    }

    private fun setMaster(m: MasterData) {
        masterCache = m
        masterSyncedAt = m.syncedAt
        customerCount = m.customers.size
        itemCount = m.items.size
        denied = m.denied
    }

    companion object {
        /** Document-number prefix for a doc type: its API code. */
        fun prefix(t: DocType): String = t.apiCode
    }
}
