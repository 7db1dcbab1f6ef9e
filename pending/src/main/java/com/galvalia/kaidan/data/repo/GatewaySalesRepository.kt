/*
 * Implements the sales repository on top of a gateway client, with a local store and a document
 * backup alongside it. Login maps the gateway's tokens into a login response, while logout stays
 * local. Master-data sync goes through doSyncMaster inside io. Document numbers combine a prefix,
 * a series and a padded sequence. The repository holds mutable state in an aging cache, a
 * tax-entity map, locks and a pending listener.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.DocBackup
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.LoginResponse
import com.galvalia.kaidan.data.remote.GatewayClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * The behaviour lambdas default to series-first numbering, non-draft invoices, an empty location,
 * an empty agent code and multi-UOM turned off.
 */
class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
    private val backup: DocBackup,
    /** Supplies the series part of document numbers. */
    private val series: suspend () -> String,
    /** Whether a prefix's numbering puts the running number before the series. */
    private val numberFirst: (String) -> Boolean = { false },
    /** Whether invoices are saved as drafts. */
    private val invoiceDraft: () -> Boolean = { false },
    /** The salesperson's location. */
    private val salesLocation: () -> String = { "" },
    /** Resolves the agent code for a given key. */
    private val agentOf: (String) -> String = { "" },
    /** Whether the multi-UOM feature is on. */
    private val multiUom: () -> Boolean = { false },
) : SalesRepository {

    /** Cached aging figures per key, paired with the stamp they were loaded at. */
    @Volatile
    private var agingCache: Pair<Long, Map<String, Pair<Double, Double>>>? = null

    // Callers get the same LocalStore instance that was passed to the constructor.
    override val localStore: LocalStore
        get() = store

    /** Gateway entity set for a document type. */
    private fun entityOf(type: DocType) = when (type) {
        DocType.CASH_SALE -> "cashsales"
        DocType.INVOICE -> "salesinvoices"
        DocType.SALES_ORDER -> "salesorders"
        DocType.RECEIPT -> "arreceipts"
    }

    // region auth
    /** Logs in at the gateway; the user name is upper-cased for the session. */
    override suspend fun login(username: String, password: String): Result<LoginResponse> =
        io {
            // The gateway receives the user name exactly as typed, and only the built response
            // upper-cases it.
            val t = gw.login(username, password)
            // The upper-cased name fills two fields of the response, and the refresh token and
            // expiry come straight from the gateway result.
            LoginResponse(
                t.accessToken,
                username.uppercase(),
                username.uppercase(),
                t.refreshToken,
                t.expiresIn,
            )
        }

    /** Logout needs no gateway call. */
    override suspend fun logout(): Result<Unit> = Result.success(Unit)
    // endregion

    // region master data sync
    /** Serializes master-data syncs. */
    private val syncLock = Mutex()
    /** Tax entities by key, each with a stamp. */
    private val taxEntities = ConcurrentHashMap<String, Pair<String, Long>>()
    // endregion

    /** Pending-documents listener; a no-op until one is set. */
    private var onPending: () -> Unit = {}

    /** Serializes document creation. */
    private val createLock = kotlinx.coroutines.sync.Mutex()

    /** Builds a document number; the five-digit sequence goes before or after the series per prefix. */
    private fun makeDocNo(prefix: String, series: String, seq: Int): String {
        // padStart only widens, so 42 becomes "00042" while 123456 keeps all six digits.
        val n = seq.toString().padStart(5, '0')
        // With prefix "OR", series "A" and seq 42, the result is "OR-00042-A" when numberFirst is
        // true and "OR-A-00042" otherwise.
        return if (numberFirst(prefix)) "$prefix-$n-$series" else "$prefix-$series-$n"
    }

    // ---- Master-data sync ----

    override suspend fun syncMasterData(): Result<String> = io { doSyncMaster() }

    private companion object {
        const val RECEIPT_PREFIX = "OR"
    }
}
