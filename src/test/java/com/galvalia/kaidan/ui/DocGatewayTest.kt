/*
 * Runs the document editor, list and detail screens against a local HTTP server started from
 * StubServer. The order-0 rule starts the server, sets its update version to the build's own,
 * points the update URL and book settings at it, syncs master data, and stops it afterwards; only
 * then does the compose rule launch MainActivity. Most tests log in and drive the UI through the
 * shared waitText and field helpers; the credit test builds a DocEditViewModel directly and polls
 * it with settle. Documents the tests act on are written into the book's local store with keep
 * before the screens read them.
 */
package com.galvalia.kaidan.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.Installed
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.MainActivity
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocLine
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.ui.docedit.DocEditViewModel
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import com.sun.net.httpserver.HttpServer
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/**
 * The document screens against the gateway stand-in (stubs/), from the app's start. This device
 * has no licence, so it has no document series and cannot number new documents: the uploaded
 * documents the tests act on are put in the local store first.
 */
@RunWith(AndroidJUnit4::class)
// Wider than Robolectric's default 320dp, Compose dialogs holding a text field never get idle.
@Config(qualifiers = "h891dp")
class DocGatewayTest {
    /**
     * A getter, so each use reads the current application instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<KaidanApp>()
    private val container get() = app.container
    /**
     * Set by the stub rule before each test and stopped in its finally block.
     */
    private lateinit var server: HttpServer

    /**
     * Wraps the compose rule, so the app launches already pointing at the running server and
     * holding synced master data.
     */
    @get:Rule(order = 0) val stub = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                server = StubServer.start()
                StubServer.update.versionCode = com.galvalia.kaidan.BuildConfig.VERSION_CODE   // no update dialog over the screens
                try {
                    runBlocking { container.session.clear() }
                    I18n.set(Lang.EN)
                    Installed.set(0)   // a fresh install, inside the trial
                    container.prefs.saveUpdateUrl(StubServer.baseUrl(server))   // the licence stand-in
                    container.settings.save(false, StubServer.baseUrl(server), "kaidan-phone", "", "BOOK1", "ADMIN", "admin123")
                    // getOrThrow makes a failed sync fail the rule before any test step runs.
                    runBlocking { container.repository.syncMasterData().getOrThrow() }
                    base.evaluate()
                } finally { server.stop(0) }
            }
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Delegates to the shared UiWait helpers, which also advance the compose clock.
     */
    private fun waitText(t: String) = rule.waitText(t)
    private fun field(label: String) = rule.field(label)

    /** Logs in as the local admin and presses home's "New" or "List" of a card (CS, IV, SO, OR in order). */
    private fun fromHome(button: String, card: Int) {
        waitText("User ID")
        // Replacement clears whatever the field already holds before typing.
        field("User ID").performTextReplacement("ADMIN")
        field("Password").performTextInput("admin")
        rule.onNodeWithText("Log in").performClick()
        waitText("Recent documents")
        // card indexes the buttons with that label in home's order: 0 cash sale, 1 invoice, 2
        // sales order, 3 receipt.
        rule.onAllNodesWithText(button)[card].performClick()
    }

    private fun pickCustomer(code: String) {
        rule.onNodeWithText("Customer *").performClick()
        field("Search customer code / name").performTextInput(code)
        // Results read "code · name", so waiting for "code ·" means the search has answered; the
        // row is then clicked by substring.
        waitText("$code ·")
        rule.onNodeWithText("$code ·", substring = true).performClick()
    }

    private fun addItem(code: String, name: String) {
        field("Item code / barcode").performTextInput(code)
        rule.onNodeWithContentDescription("Add").performClick()
        // Waiting for the item name confirms the line was added before the next step.
        waitText(name)
    }

    /**
     * Limited to nodes inside a dialog, because labels such as Save and Void also appear on the
     * screen behind it.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /** Puts [doc] in this book's local store, as the app keeps the documents it made. */
    private fun keep(doc: SalesDoc) = runBlocking {
        // createdAt is stamped with the current time so the document carries a creation time like
        // the app's own documents.
        container.repository.localStore!!.updateDocs { it.copy(docs = it.docs + doc.copy(createdAt = System.currentTimeMillis())) }
    }

    /**
     * Two bags at 18.90 come to 37.80, the subtotal and total the seeded invoices below use.
     */
    private val rice = DocLine("RICE5", "Rice 5kg", "BAG", 2.0, 18.9, taxCode = "ZR")

    /**
     * Rice 18.90 plus cola 2.50 gives a total of 21.40, so paying 50 must show change of 50 −
     * 21.40 = 28.60.
     */
    @Test fun cashSaleWithTwoItemsIsPaidInCash() {
        fromHome("New", 0)
        addItem("RICE5", "Rice 5kg")
        addItem("COKE", "Cola 325ml")
        rule.onNodeWithText("Save").performClick()
        waitText("Paid in full by one method: saved as a Cash Sale (CS).")
        field("Amount (RM)").performTextReplacement("50")
        waitText("Change RM 28.60")
        dialogButton("Save")
        waitText("This device has no document series yet")   // the licence gives the series
    }

    /**
     * With credit control on, saving an invoice for a blocked customer shows the block; OK closes
     * the message and leaves the editor open.
     */
    @Test fun invoiceForCreditBlockedCustomerIsStopped() {
        // Set before the editor opens, so it is in force for the first save.
        container.prefs.creditControl = true
        fromHome("New", 1)
        pickCustomer("300-B001")
        addItem("RICE5", "Rice 5kg")
        rule.onNodeWithText("Save").performClick()
        waitText("Credit control: blocked")
        dialogButton("OK")
        rule.onNodeWithText("Credit control: blocked").assertDoesNotExist()
        rule.onNodeWithText("New Invoice").assertExists()
    }

    /**
     * Works on the view model directly and polls it with settle, with no UI involved.
     */
    @Test fun creditWarningPassCoversOneSaveOnly() {
        container.prefs.creditControl = true
        val vm = DocEditViewModel(container, DocType.INVOICE)
        vm.customer = Customer("300-A001", "Ah Seng")
        vm.addItem(StockItem("RICE5", "Rice 5kg", "BAG", 18.9))
        // 250 bags at 18.90 come to 4725.
        vm.updateLine(vm.lines.single().copy(qty = "250"))   // over the credit limit: a warning
        vm.save()
        settle { vm.creditPrompt != null || vm.error != null }
        // The first argument is the failure message, so a failure shows the view model's error;
        // kind 0 is the warning here.
        assertEquals(vm.error, 0, vm.creditPrompt?.kind)
        // Continued, but the retried save stops on the form; the next save is checked again.
        vm.updateLine(vm.lines.single().copy(discount = "99999"))
        vm.creditContinue()
        // 260 × 18.90 = 4914, still over the limit, so this save must prompt again.
        vm.updateLine(vm.lines.single().copy(discount = "", qty = "260"))
        vm.save()
        settle { vm.creditPrompt != null || vm.error != null }
        assertEquals(vm.error, 0, vm.creditPrompt?.kind)
    }

    /** A view model's calls resume on the main looper: run it until [done]. */
    private fun settle(done: () -> Boolean) =
        repeat(100) { if (!done()) { Thread.sleep(50); ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) } }

    @Test fun draftIsSavedAndReopened() {
        fromHome("New", 1)
        pickCustomer("300-A001")
        addItem("RICE5", "Rice 5kg")
        waitText("Total RM 18.90")
        rule.onNodeWithText("Save draft").performClick()
        waitText("Draft saved")
        // Back asks what to do with the form; Discard leaves without saving again, and the draft
        // saved before stays in the list.
        rule.onNodeWithContentDescription("Back").performClick()
        dialogButton("Discard")
        waitText("Recent documents")
        rule.onAllNodesWithText("List")[1].performClick()
        // The invoice list shows the kept draft in its own drafts group.
        waitText("Drafts (1)")
        rule.onNodeWithText("Ah Seng Mini Market").performClick()
        waitText("Draft · Invoice")
        waitText("Rice 5kg")
    }

    @Test fun failedUploadIsRetriedFromTheDetail() {
        // Seeded as a failed upload with its error text, which the detail screen repeats.
        keep(SalesDoc(DocType.INVOICE, "IV-T01-00001", LocalDate.now().toString(), "300-A001", "Ah Seng Mini Market",
            lines = listOf(rice), subtotal = 37.8, total = 37.8, status = SalesDoc.STATUS_FAILED, uploadError = "Gateway was busy"))
        fromHome("List", 1)
        waitText("Upload failed")
        rule.onNodeWithText("IV-T01-00001").performClick()
        waitText("Upload failed: Gateway was busy")
        rule.onNodeWithText("Retry upload").performClick()
        // The server accepts the retry, so the document is marked uploaded and the retry button
        // goes away.
        waitText("Uploaded")
        rule.onNodeWithText("Retry upload").assertDoesNotExist()
    }

    @Test fun invoiceIsApprovedThenVoided() {
        // Set before the upload, so the retry sends the invoice as a draft.
        container.prefs.invoiceDraft = true   // uploaded as a draft that needs approval
        keep(SalesDoc(DocType.INVOICE, "IV-T01-00002", LocalDate.now().toString(), "300-A001", "Ah Seng Mini Market",
            lines = listOf(rice), subtotal = 37.8, total = 37.8, status = SalesDoc.STATUS_PENDING))
        fromHome("List", 1)
        waitText("IV-T01-00002")
        rule.onNodeWithText("IV-T01-00002").performClick()
        // A pending document shows the retry button; pressing it performs the upload.
        waitText("Retry upload")
        rule.onNodeWithText("Retry upload").performClick()
        waitText("Draft in AutoCount, waiting for approval")
        waitText("Approve")
        rule.onNodeWithText("Approve").performClick()
        waitText("Approved")
        rule.onNodeWithText("Void").performClick()
        // The second Void is the confirm button inside the dialog.
        dialogButton("Void")
        waitText("Voided")
        rule.onNodeWithText("Void").assertDoesNotExist()
    }

    @Test fun salesOrderTurnsIntoAnInvoiceDraft() {
        // The sales order carries docKey "301", the key the server uses to find it, with two lines
        // to transfer.
        keep(SalesDoc(DocType.SALES_ORDER, "SO-000301", LocalDate.now().toString(), "300-A001", "Ah Seng Mini Market", docKey = "301",
            lines = listOf(DocLine("COKE", "Cola 325ml", "CAN", 10.0, 2.5, 2.5), rice.copy(qty = 15.0)), total = 306.0))
        fromHome("List", 2)
        waitText("SO-000301")
        rule.onNodeWithText("SO-000301").performClick()
        // The arrow button turns the sales order into a new invoice draft holding its lines.
        waitText("→ Invoice")
        rule.onNodeWithText("→ Invoice").performClick()
        waitText("Draft · Invoice")
        waitText("Items come from Sales Order SO-000301")
        waitText("Cola 325ml")
    }

    @Test fun receiptPicksAnOutstandingInvoiceToKnockOff() {
        fromHome("New", 3)
        // The receipt editor opens on the customer search without a customer chosen yet.
        field("Search customer code / name").performTextInput("300-A001")
        waitText("Ah Seng Mini Market")
        rule.onNodeWithText("Ah Seng Mini Market").performClick()
        waitText("I-000102")
        // A refresh while an earlier load still runs replaces it: each document is listed once.
        // (The stand-in answers one request at a time under its lock; holding it keeps both in flight.)
        synchronized(StubServer.gateway) { repeat(2) { rule.onNodeWithText("Refresh").performClick() } }
        // The extra 500 ms gives a late duplicate load time to land before the rows are counted.
        waitText("I-000102"); Thread.sleep(500); rule.waitForIdle()
        rule.onAllNodesWithText("I-000102").assertCountEquals(1)
        // The toggle sitting next to that invoice's number picks it for knock-off.
        rule.onNode(isToggleable() and hasAnySibling(hasText("I-000102"))).performClick()
        waitText("Picked 1")
        waitText("120.50")
        // Pay must be enabled once an invoice is picked.
        rule.onNodeWithText("Pay").assertIsEnabled().performClick()
        waitText("Save & Pay")
        dialogButton("Save")
        waitText("This device has no document series yet")   // the licence gives the series
    }

}
