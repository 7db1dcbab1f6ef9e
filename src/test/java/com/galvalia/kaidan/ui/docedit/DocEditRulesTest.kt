/*
 * Checks DocEditViewModel rules without the UI: a source line transferred twice keeps its full
 * ceiling, validation reports one problem at a time, a draft reopens with its lines, and a cash
 * payment split over methods saves as an invoice. Each test builds view models on the app
 * container; work that lands on the main looper is awaited by sleeping and idling the looper until
 * a flag such as savedDoc, draftSaved or non-empty lines appears.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.model.XferDoc
import com.galvalia.kaidan.data.model.XferLine
import com.galvalia.kaidan.util.tr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Editor rules in demo mode: transfer ceilings, validation order, how a cash payment is saved. */
@RunWith(AndroidJUnit4::class)
class DocEditRulesTest {
    /**
     * Read once when the test class is built.
     */
    private val container = ApplicationProvider.getApplicationContext<KaidanApp>().container

    /**
     * At most 40 rounds of 50 ms sleep and 200 ms of looper time; a save that never lands leaves
     * savedDoc null for the assertion to catch.
     */
    private fun settle(vm: DocEditViewModel) {
        // Demo calls are delayed on the main looper; move its clock on until the save lands.
        repeat(40) { if (vm.savedDoc == null) { Thread.sleep(50); ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) } }
    }

    @Test fun pickingOneSourceLineTwiceKeepsItsCeiling() {
        val vm = DocEditViewModel(container, DocType.INVOICE)
        vm.customer = Customer("300-A001", "Ah Seng")
        val so = XferDoc("SO", "SO-000301", "301", "2026-12-10", 306.0)
        val line = XferLine(1, "RICE5", "Rice 5kg", "BAG", remaining = 10.0, unitPrice = 18.0)
        vm.addTransfer(so, listOf(line to 4.0))
        // The second pick reports only 6 remaining, but the merged line must keep the first pick's
        // ceiling of 10, that is 4 + 6.
        vm.addTransfer(so, listOf(line.copy(remaining = 6.0) to 6.0))
        assertEquals(10.0, vm.lines.single().fromMax, 0.0)
        assertTrue(vm.validate())
        vm.updateLine(vm.lines.single().copy(qty = "11"))
        // 11 is over the ceiling of 10, so validation fails.
        assertFalse(vm.validate())
        // Hand-added items cannot join transferred ones.
        vm.addItem(StockItem("A001", "Water", "BTL", 1.2))
        assertEquals(vm.mixText, vm.error)
    }

    @Test fun validationReportsTheFirstProblem() {
        val vm = DocEditViewModel(container, DocType.INVOICE)
        // tr picks the text for the current language, so the expected message matches whichever
        // language is set.
        assertFalse(vm.validate()); assertEquals(tr("请选择客户", "Please select a customer"), vm.error)
        vm.customer = Customer("300-A001", "Ah Seng")
        assertFalse(vm.validate()); assertEquals(tr("请至少添加一项商品", "Please add at least one item"), vm.error)
        vm.addItem(StockItem("A001", "Water", "BTL", 1.2))
        vm.updateLine(vm.lines.single().copy(discount = "5"))
        // A discount of 5 on one bottle at 1.20 is more than the line amount.
        assertFalse(vm.validate()); assertEquals(tr("折扣不能大于金额", "Discount cannot exceed amount"), vm.error)
    }

    @Test fun draftKeepsItsLinesWhenReopened() {
        // Out of demo mode (drafts live in the book's local store); the server is never reached here.
        container.settings.save(false, "http://127.0.0.1:9/", "id", "", "BOOK", "u", "p")
        val vm = DocEditViewModel(container, DocType.INVOICE)
        vm.customer = Customer("300-A001", "Ah Seng")
        vm.addItem(StockItem("RICE5", "Rice 5kg", "BAG", 18.9))
        vm.saveDraft()
        repeat(40) { if (!vm.draftSaved) { Thread.sleep(50); ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) } }
        // The draft read back from the repository must hold the one line.
        assertEquals(1, runBlocking { container.repository.getDraft(vm.draftId) }?.lines?.size)
        // Reopening by draftId loads asynchronously, so the next loop waits for its lines to
        // appear.
        val again = DocEditViewModel(container, DocType.INVOICE, vm.draftId)
        repeat(40) { if (again.lines.isEmpty()) { Thread.sleep(50); ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) } }
        assertEquals(again.error, listOf("Rice 5kg"), again.lines.map { it.description })
        assertEquals("300-A001", again.customer?.code)
    }

    @Test fun splitCashPaymentIsSavedAsInvoiceWithPayments() {
        val vm = DocEditViewModel(container, DocType.CASH_SALE)
        vm.addItem(StockItem("A001", "Water", "BTL", 10.0))
        // Cash 6 plus card 4 covers the 10 total with two methods, so it saves as an invoice with
        // payments.
        vm.save(listOf(PaymentLine("CASH", 6.0), PaymentLine("CARD", 4.0, "R-1")))
        settle(vm)
        assertEquals(vm.error, DocType.INVOICE, vm.savedDoc?.first)
        val one = DocEditViewModel(container, DocType.CASH_SALE)
        one.addItem(StockItem("A001", "Water", "BTL", 10.0))
        // One method paying the full 10 keeps it a cash sale.
        one.save(listOf(PaymentLine("CARD", 10.0)))
        settle(one)
        assertEquals(DocType.CASH_SALE, one.savedDoc?.first)
    }
}
