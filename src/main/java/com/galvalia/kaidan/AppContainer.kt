package com.galvalia.kaidan

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.kaidan.data.local.DocBackup
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.local.UploadWorker
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.data.repo.DemoSalesRepository
import com.galvalia.kaidan.data.repo.GatewaySalesRepository
import com.galvalia.kaidan.data.repo.SalesRepository
import com.galvalia.kaidan.data.session.SessionStore
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.ServerSettings
import com.galvalia.kaidan.data.users.UserStore
import com.galvalia.kaidan.license.LicenseManager
import com.galvalia.kaidan.update.UpdateManager
import com.galvalia.kaidan.util.tr
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manual dependency container.
 */
class AppContainer(context: Context) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val session = SessionStore(context)
    val settings = ServerSettings(context)
    val users = UserStore(context)
    val prefs = AppPrefs(context)
    /** Checks for app updates. */
    val updater = UpdateManager(context.applicationContext, prefs, appScope)
    /** License state and license checks. */
    val license = LicenseManager(context.applicationContext, prefs, appScope)

    /** Repository used in demo mode. */
    private val demoRepo by lazy { DemoSalesRepository() }

    private var gatewayRepo: SalesRepository? = null
    private var gatewayKey = ""

    private val appContext = context.applicationContext

    /** Whether demo mode is on. */
    fun isDemo() = settings.demoMode

    /** True whenever demo mode is off. */
    val localAuth get() = !settings.demoMode

    /**
     * Whether the given user is an administrator. Without local authentication every user counts
     * as one; otherwise UserStore decides.
     */
    fun isAdmin(username: String): Boolean = !localAuth || users.isAdmin(username)

    /** Incremented whenever local documents may have changed, so observers can re-read them. */
    var syncTick by mutableStateOf(0)
        private set

    /**
     * Synchronized so concurrent coroutines on appScope never build two gateway repositories for
     * the same settings at once.
     */
    @get:Synchronized
    val repository: SalesRepository
        get() {
            if (settings.demoMode) return demoRepo

            // Rebuild the gateway repository whenever the server settings fingerprint changes.
            val key = settings.fingerprint
            if (gatewayRepo == null || key != gatewayKey) {
                // The series comes from the license state; if it is still blank, run a license check first.
                val seriesProvider: suspend () -> String = {
                    val cached = license.state.series
                    if (cached.isBlank()) {
                        // The license check runs on the main thread; the series is then re-read
                        // and may still be blank if the check did not fill it.
                        withContext(Dispatchers.Main) { license.check() }
                        license.state.series
                    } else cached
                }
                // The host is lowercased before hashing, so hosts differing only in case share one
                // local book. An id longer than 40 characters is cut to 40 before the hash suffix
                // is appended.
                gatewayRepo = try {
                    // Local book name: account book id plus a hash of the host, with unsafe characters replaced.
                    val accountKey = Regex("[^A-Za-z0-9_.-]").replace(
                        settings.accountBookId.take(40) + "_" +
                            Integer.toHexString(settings.host.lowercase(Locale.ROOT).hashCode()),
                        "_"
                    )
                    GatewaySalesRepository(
                        GatewayClient(settings, session) { appScope.launch { session.clear() } },
                        LocalStore(appContext, accountKey),
                        DocBackup(prefs, accountKey),
                        seriesProvider,
                        { prefs.numberFirst(it) },
                        { prefs.invoiceDraft },
                        { prefs.salesLocation },
                        { prefs.agentFor(it) },
                        { prefs.multiUom },
                    ).apply {
                        onPending = {
                            UploadWorker.schedule(appContext)
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // Invalid server URL: use a repository that reports the error instead of crashing.
                    BrokenRepository(
                        tr("服务器网址格式不正确：" + settings.baseUrl, "Invalid server URL: " + settings.baseUrl)
                    )
                }
                // The key is stored even when BrokenRepository was built, so the error repository
                // stays until the server settings fingerprint changes.
                gatewayKey = key
            }
            return gatewayRepo!!
        }

    /**
     * Background sync, skipped in demo mode. Pending local documents always get an upload scheduled.
     * The rest runs at most every 10 minutes unless forced: upload pending documents, refresh master
     * data when missing, older than 6 hours or forced, sync documents, then bump syncTick.
     * Failures are ignored.
     */
    private var lastBgSync = 0L

    fun backgroundSync(force: Boolean = false) {
        if (settings.demoMode) return
        // Schedule the upload worker if any local document is still pending.
        appScope.launch {
            // Errors are swallowed so the pending check cannot fail the scope's other work. The
            // upload worker is scheduled even when the 10-minute throttle below skips the rest.
            runCatching {
                val blob = repository.localStore?.docs()
                val hasPending = blob?.docs?.any { it.isPending } == true
                if (hasPending) UploadWorker.schedule(appContext)
            }
        }
        val now = System.currentTimeMillis()
        // lastBgSync is set before the work runs, so a failed sync still waits 10 minutes unless
        // forced. For example, a call 9 minutes after the last one is skipped.
        if (!force && now - lastBgSync < 10 * 60 * 1000L) return
        lastBgSync = now
        appScope.launch {
            val repo = repository
            // Master data is read before uploading, so the 6-hour age check uses the state from
            // before this sync.
            val master = repo.localStore?.master()
            // 1) Upload pending first, then pull the server truth.
            val up = repo.uploadPending().getOrNull()
            // Documents still waiting after this pass get a worker, so the upload is retried
            // later.
            if (up != null && up.waiting > 0) {
                UploadWorker.schedule(appContext)
            }
            // 2) Master data: refreshed when missing, older than 6 hours, or forced.
            if (force || master == null || now - master.syncedAt > 6 * 60 * 60 * 1000L) {
                runCatching { repo.syncMasterData() }
            }
            // 3) Incremental document sync; syncTick is bumped whether or not it succeeds.
            runCatching { repo.syncDocs() }
            // syncTick is Compose state, so it is written on the main thread.
            withContext(Dispatchers.Main) { syncTick++ }
        }
    }

    /** Bumps syncTick on the main thread. */
    suspend fun notifyDocsChanged() {
        withContext(Dispatchers.Main) { syncTick++ }
    }

    /** Locks the app (kept across restarts); unlocking needs the PIN. */
    fun lock() = prefs.setLocked(true)

    /** Logs out on the server (errors ignored), then clears the local session. */
    fun logout() {
        appScope.launch {
            // The local session is cleared even when the server logout fails.
            runCatching { repository.logout() }
            session.clear()
        }
    }
}
