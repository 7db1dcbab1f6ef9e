/*
 * Runs the file-backed local store through the container's repository once leaveDemo has saved
 * non-demo settings pointing at an unreachable server address. Each test relies on that @Before
 * step so that container.repository exposes a localStore. Drafts are checked through save,
 * replace, list by type, delete and the files under filesDir/local. A pending cash sale written
 * straight into the store is checked to enqueue the unique upload work when backgroundSync runs.
 */
package com.galvalia.kaidan.data.local

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The local store as the app uses it once demo mode is off (a server that is not reachable). */
@RunWith(AndroidJUnit4::class)
class LocalStoreTest {
    private val app = ApplicationProvider.getApplicationContext<KaidanApp>()
    private val container = app.container
    /**
     * Builds a minimal document where only the type varies, so draft lists can be told apart by
     * type.
     */
    private fun doc(type: DocType) = SalesDoc(type, docDate = "2026-01-05", customerCode = "300-A001", customerName = "Tan")

    @Before fun leaveDemo() {
        container.settings.save(false, "http://127.0.0.1:9/", "client", "secret", "BOOK", "U1", "pw")
    }

    @Test fun draftSavedReplacedAndDeleted() = runBlocking {
        val repo = container.repository
        // Saving a new draft assigns a non-blank draftId. Saving the returned copy again with that
        // id replaces the draft instead of adding one, so draftCount stays at 1.
        val d = repo.saveDraft(doc(DocType.INVOICE)).getOrThrow()
        assertTrue(d.draftId.isNotBlank())
        repo.saveDraft(d.copy(remark = "second")).getOrThrow()
        assertEquals(listOf("second"), repo.drafts(DocType.INVOICE).map { it.remark })
        assertTrue(repo.drafts(DocType.CASH_SALE).isEmpty())
        assertEquals(1, repo.localStore!!.draftCount)
        // The replaced draft reaches disk: at least one file under filesDir/local holds the new
        // remark.
        assertTrue(File(app.filesDir, "local").listFiles()!!.any { it.readText().contains("second") })
        repo.deleteDraft(d.draftId).getOrThrow()
        assertNull(repo.getDraft(d.draftId))
        assertEquals(0, repo.localStore!!.draftCount)
    }

    @Test fun pendingDocumentSchedulesUploadWorker() = runBlocking {
        // getInstance throws when WorkManager was never initialised in this process, so the
        // fallback initialises it with a default configuration and asks again.
        val wm = runCatching { WorkManager.getInstance(app) }.getOrElse {
            WorkManager.initialize(app, Configuration.Builder().build()); WorkManager.getInstance(app)
        }
        // The store is edited directly so that exactly one pending document exists without going
        // through createDoc.
        container.repository.localStore!!.updateDocs {
            it.copy(docs = listOf(doc(DocType.CASH_SALE).copy(docNo = "CS-00001", status = SalesDoc.STATUS_PENDING)))
        }
        container.backgroundSync()
        // The test polls the unique work name every 50 ms, failing after ten seconds, instead of
        // awaiting backgroundSync's enqueue.
        withTimeout(10_000) { while (wm.getWorkInfosForUniqueWork(UploadWorker.NAME).get().isEmpty()) delay(50) }
        assertEquals(1, wm.getWorkInfosForUniqueWork(UploadWorker.NAME).get().size)
    }
}
