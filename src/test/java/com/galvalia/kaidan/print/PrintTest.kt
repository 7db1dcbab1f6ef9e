/*
 * Drives the app from MainActivity under Robolectric to check printing: print settings persist in
 * AppPrefs, a receipt design exported to a JSON file imports back, an A4 print of a cash sale
 * reaches PrintManager with its HTML loaded into a WebView, a PDF fetched from a local HTTP server
 * is saved to the cache and printed, and a failed Bluetooth print shows its error. Two shadows
 * stand in for PrintManager.print and WebView.loadDataWithBaseURL, recording jobs in a shared list
 * and completing page loads. The order-0 rule resets the session, language, install state and that
 * list before the order-1 compose rule launches the activity. Tests reach each screen through
 * helpers that poll for text while moving both real time and the main looper's clock.
 */
package com.galvalia.kaidan.print

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.util.Base64
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.Installed
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.MainActivity
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.session.Session
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.PrintMode
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import stubs.StubServer

/** Printing from the app's start: settings kept, receipt design round trip, system, gateway PDF and Bluetooth print. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PrintTest.RecordingPrintManager::class, PrintTest.LoadedWebView::class])
class PrintTest {
    /**
     * A getter, so each use fetches the container from the current application instance.
     */
    private val container get() = ApplicationProvider.getApplicationContext<KaidanApp>().container

    /**
     * Order 0 makes this rule wrap the compose rule, so the reset happens before MainActivity is
     * launched and reads any of this state.
     */
    @get:Rule(order = 0) val fresh = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // runBlocking because evaluate is not a suspend context and the session must be
                // cleared before the activity starts.
                runBlocking { container.session.clear() }
                I18n.set(Lang.EN)
                Installed.set(0)
                // The job list lives in a companion object shared by every test; without clearing
                // it, jobs.single() in one test would also see the jobs left by an earlier one.
                RecordingPrintManager.jobs.clear()
                base.evaluate()
            }
        }
    }

    /**
     * Launched inside the fresh rule, so every test starts with a new activity over the reset
     * state.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Waits for a text, letting real time (IO threads) and the main looper's clock run. */
    private fun waitFor(t: String, substring: Boolean = false) {
        // At most 100 rounds of 20 ms sleep plus 100 ms of looper time: about 2 s of real time and
        // 10 s of looper time before giving up.
        repeat(100) {
            rule.waitForIdle()
            // Tries to bring the text into view in a scrolling container; runCatching ignores
            // screens with no such container or with no match in it, since the check below
            // decides.
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring)) }
            // Matches anywhere in the semantics tree, including nodes that are not scrolled into
            // view.
            if (rule.onAllNodes(hasText(t, substring)).fetchSemanticsNodes().isNotEmpty()) return
            // The sleep lets work on background threads advance; idling the looper only runs
            // main-thread work and delayed posts.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("no text \"$t\" on screen")
    }

    /**
     * Same polling as waitFor, for a condition that is not text on screen, such as a recorded
     * print job.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("timed out")
    }

    private fun logIn() {
        // Each field is found by its label together with a set-text action, so the input goes to
        // the editable node and not to some other text with the same words.
        rule.onNode(hasSetTextAction() and hasText("User ID")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("pw")
        rule.onNodeWithText("Log in").performClick()
        // Login finishes asynchronously; home's heading marks that it is done.
        waitFor("Recent documents")
    }

    private fun openPrintSettings() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Print Settings").performClick()
        // Substring match, because this phrase is part of a longer label.
        waitFor("Save and preview the receipt layout", substring = true)
    }

    private fun back() {
        // The back press is dispatched on the activity's thread through the scenario, then the UI
        // is allowed to settle.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Answers the activity the app just started for a result with [uri]. */
    private fun answer(uri: Uri) {
        // nextStartedActivityForResult takes the intent of an activity the app started for a
        // result, so this must follow the click that opened the picker.
        val a = shadowOf(rule.activity)
        // The result is delivered as RESULT_OK carrying the URI, just as a document picker would
        // return it.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /** Home → list of [card] (CS, IV, SO, OR) → [docNo] → its print dialog. */
    private fun openPrintDialog(card: Int, docNo: String) {
        // card indexes every "List" button in home's order; for example, 0 opens cash sales and 2
        // opens sales orders.
        rule.onAllNodesWithText("List")[card].performClick()
        waitFor(docNo)
        rule.onNodeWithText(docNo).performClick()
        waitFor("Print receipt")
        // Scrolled first, because the button can sit below the visible part of the detail screen.
        rule.onNodeWithText("Print receipt").performScrollTo().performClick()
        waitFor("Print $docNo")
    }

    /**
     * Selects Bluetooth mode and 80 mm paper, leaves the screen, and checks the values against a
     * fresh AppPrefs so they must have been stored and not only held in UI state.
     */
    @Test fun printModeAndPaperWidthAreKept() {
        logIn()
        openPrintSettings()
        rule.onNodeWithText("Bluetooth thermal receipt printer").performClick()
        rule.onNodeWithText("80mm").performClick()
        back()
        val stored = AppPrefs(rule.activity)
        // Comparing pairs checks both values in a single assertion.
        assertEquals(PrintMode.BLUETOOTH to 80, stored.printMode to stored.paperMm)
        rule.onNodeWithText("Print Settings").performClick()
        // Reopening the settings must show the printer chooser, which confirms the screen reads
        // back the stored Bluetooth mode.
        rule.onNodeWithText("Select Printer").assertExists()
    }

    @Test fun receiptDesignIsExportedAndImportedBack() {
        logIn()
        openPrintSettings()
        rule.onNodeWithText("Save and preview the receipt layout", substring = true).performClick()
        // The first two editable fields of the design screen; the assertion below treats them as
        // company name and header, so the test depends on the fields staying in that order.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Kedai Test")
        fields[1].performTextReplacement("1 Jalan Test")
        // The image is written into the app's cache so the picker result can point at a real file.
        val png = File(rule.activity.cacheDir, "logo.png").apply { writeBytes(Base64.decode(PNG, Base64.DEFAULT)) }
        rule.onNodeWithText("Choose image").performScrollTo().performClick()
        answer(Uri.fromFile(png))
        val out = File(rule.activity.cacheDir, "design.json")
        rule.onNodeWithText("Export").performScrollTo().performClick()
        // The export asks for a place to create the file; answering with design.json makes the app
        // write there.
        answer(Uri.fromFile(out))
        // parse gives null when it cannot read the file; !! makes the test fail at once in that
        // case.
        val saved = ReceiptDesignFile.parse(out.readBytes())!!
        // A non-blank logo shows that the chosen image was embedded in the exported design.
        assertEquals(listOf("Kedai Test", "1 Jalan Test", true), listOf(saved.company, saved.header, saved.design.logo.isNotBlank()))

        // Stored values are reset to defaults and empty strings, so the comparison below can pass
        // only if the import restored them.
        container.prefs.saveReceiptDesign(ReceiptDesign(), "", "", "")
        rule.onNodeWithText("Import").performScrollTo().performClick()
        answer(Uri.fromFile(out))
        // Confirms the import dialog before the stored values are checked.
        rule.onNodeWithText("OK").performClick()
        val p = AppPrefs(rule.activity)
        assertEquals(listOf(saved.company, saved.header, saved.design.logo), listOf(p.companyName, p.headerLines, p.receiptDesign.logo))
    }

    @Test fun cashSaleIsPrintedThroughPrintManager() {
        logIn()
        openPrintDialog(0, "CS-000002")
        rule.onNodeWithText("A4 Print / PDF").performClick()
        // The job is recorded asynchronously after the click, so this waits for it.
        waitUntil { RecordingPrintManager.jobs.isNotEmpty() }
        // last is set by the WebView shadow on each load; the HTML is read from the data the
        // shadow kept.
        val html = shadowOf(LoadedWebView.last).lastLoadDataWithBaseURL.data
        // single() also fails if more than one job was sent, and the job name must end with the
        // document number.
        assertTrue(RecordingPrintManager.jobs.single().first.endsWith("CS-000002"))
        assertTrue(html.contains("CS-000002") && html.contains("Milo 1kg") && html.contains("CASH SALE"))
    }

    @Test fun gatewayPdfOfAnUploadedDocument() {
        // Stopped in finally with no delay so the port is freed even when an assertion fails.
        val server = StubServer.start()
        try {
            container.settings.save(false, StubServer.baseUrl(server), "kaidan-phone", "", "BOOK1", "ADMIN", "admin123")
            // This device's record of the order it uploaded (the stand-in holds it as DocKey 301).
            val so = SalesDoc(DocType.SALES_ORDER, "SO-000301", "2026-12-10", "300-A001", "Ah Seng Mini Market", docKey = "301", total = 306.0)
            // The session is saved directly instead of logging in, so the activity goes straight
            // to home.
            runBlocking {
                // !! fails the test at once if these settings give no local store.
                container.repository.localStore!!.updateDocs { it.copy(docs = it.docs + so) }
                container.session.save(Session("local-1", "ADMIN", "Administrator"))
            }
            waitFor("Recent documents")
            openPrintSettings()
            // Change buttons are indexed by DocType ordinal, so their order on screen must follow
            // the enum order.
            rule.onAllNodesWithText("Change")[DocType.SALES_ORDER.ordinal].performClick()
            waitFor("Sales Order A4")
            // This format name later appears inside the PDF, which shows that the chosen format
            // was used.
            rule.onNodeWithText("Sales Order A4").performClick()
            back()
            // Two back presses: one leaves the print settings, one leaves the settings screen for
            // home.
            back()
            openPrintDialog(2, "SO-000301")
            rule.onNodeWithText("A4 Print / PDF").performClick()
            waitUntil { RecordingPrintManager.jobs.isNotEmpty() }
            // ISO-8859-1 maps every byte to one character, so the binary PDF can be searched for
            // its ASCII text without decoding errors.
            val pdf = File(rule.activity.cacheDir, "pdf/SO-000301.pdf").readText(Charsets.ISO_8859_1)
            assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Sales Order A4") && pdf.contains("SO-000301"))
            // The PDF path hands PrintManager a non-null adapter.
            assertTrue(RecordingPrintManager.jobs.single().second != null)
        } finally { server.stop(0) }
    }

    /**
     * Permission is granted and the adapter enabled, so the app gets as far as connecting to the
     * saved printer; the connection fails under Robolectric, and the shown error must mention UUID
     * while the print dialog stays open.
     */
    @Test fun bluetoothPrintShowsItsErrorInsteadOfCrashing() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // Saved before login, so the print dialog already offers the saved printer by name.
        container.prefs.savePrint(PrintMode.BLUETOOTH, 58, "00:11:22:33:44:55", "Test printer", "", "", "")
        logIn()
        openPrintDialog(0, "CS-000002")
        rule.onNodeWithText("Bluetooth · Test printer").performClick()
        waitFor("UUID", substring = true)
        // The dialog is still there after the failure.
        rule.onNodeWithText("Print CS-000002").assertExists()
    }

    /** PrintManager that keeps the jobs it is given. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        /**
         * Records the job name and adapter and returns null in place of a PrintJob.
         */
        @Implementation fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes?): PrintJob? {
            jobs += name to adapter
            return null
        }
        /**
         * Shared by all instances and tests; the fresh rule clears it before each test.
         */
        companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter?>>() }
    }

    /** WebView whose pages finish loading, as a real one's do. */
    @Implements(WebView::class)
    class LoadedWebView : ShadowWebView() {
        /**
         * The WebView object this shadow belongs to.
         */
        @RealObject private lateinit var self: WebView
        /**
         * Records this view as last and runs the client's page-load callbacks, so code waiting for
         * the page to finish carries on as it would on a device.
         */
        @Implementation public override fun loadDataWithBaseURL(base: String?, data: String?, mime: String?, enc: String?, history: String?) {
            last = self
            performSuccessfulPageLoadClientCallbacks()
            super.loadDataWithBaseURL(base, data, mime, enc, history)
        }
        /**
         * lateinit, so reading it before any page load throws.
         */
        companion object { lateinit var last: WebView }
    }

    /**
     * Base64 image data, decoded into the logo file in the design test.
     */
    companion object {
        /** A 4×4 black PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAADElEQVR4nGNgIB0AAAA0AAF2Xq7DAAAAAElFTkSuQmCC"
    }
}
