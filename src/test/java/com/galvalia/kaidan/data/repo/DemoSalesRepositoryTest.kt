/*
 * Checks the demo repository the container provides before any server is configured. It covers
 * sign-in, barcode lookup, creating a cash sale and reading it back, and the demo's refusals. Both
 * tests use the application container, so they share its demo data.
 */
package com.galvalia.kaidan.data.repo

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocLine
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DemoSalesRepositoryTest {
    private val container = ApplicationProvider.getApplicationContext<KaidanApp>().container

    @Test fun demoLoginThenCashSaleCreatedListedAndOpened() = runBlocking {
        assertTrue(container.isDemo())
        val repo = container.repository
        // The padded, lower-case id comes back trimmed and upper-cased, and a non-blank password
        // such as "any" is accepted.
        assertEquals("SALES1", repo.login(" sales1 ", "any").getOrThrow().username)
        val item = repo.findItemByCode("9556001000011").getOrThrow()
        val doc = SalesDoc(
            DocType.CASH_SALE, docDate = "2026-01-05", customerCode = Customer.CASH.code, customerName = Customer.CASH.name,
            lines = listOf(DocLine(item.code, item.description, item.uom, 10.0, item.price), DocLine("E002", "Service", "JOB", 1.0, 50.0, taxRate = 8.0)),
            payments = listOf(PaymentLine("CASH", 66.0)),
        )
        val saved = repo.createDoc(doc).getOrThrow()
        // The expected number is the third in the demo's cash sale series.
        assertEquals("CS-000003", saved.docNo)
        // The subtotal of 62 is ten times the item's price plus 50 for the service line, so the
        // scanned item is priced at 1.20. Tax of 4 is 8% of the 50 service line alone, and the
        // total of 66 equals the single cash payment.
        assertEquals(62.0, saved.subtotal, 0.0); assertEquals(4.0, saved.taxTotal, 0.0); assertEquals(66.0, saved.total, 0.0)
        // With a blank filter the new sale is listed first and equals the saved copy field for
        // field.
        assertEquals(saved, repo.listDocs(DocType.CASH_SALE, "").getOrThrow().first())
        val opened = repo.getDoc(DocType.CASH_SALE, saved.docNo).getOrThrow()
        assertEquals(2, opened.lines.size); assertEquals(66.0, opened.payments.single().amount, 0.0)
    }

    @Test fun demoRefusesBlankPasswordUnknownCodeAndDrafts() = runBlocking {
        val repo = container.repository
        // The message is compared through tr, so the assertion holds whichever language is active.
        assertEquals(tr("请输入用户名和密码", "Please enter user ID and password"), repo.login("sales1", "").exceptionOrNull()?.message)
        assertTrue(repo.findItemByCode("NOPE").isFailure)
        assertTrue(repo.getDoc(DocType.INVOICE, "IV-999999").isFailure)
        // Drafts fail in demo mode, whereas saveDraft succeeds against the local store in
        // LocalStoreTest.
        assertTrue(repo.saveDraft(SalesDoc(DocType.INVOICE, docDate = "2026-01-05", customerCode = "C", customerName = "C")).isFailure)
    }
}
