/*
 * Runs the gateway-backed sales repository against an in-process stub HTTP server that is started
 * before each test and stopped after it. Before each test the saved settings are signed in as the
 * admin user. Most tests build the repository through repo(), which wires the gateway client, a
 * per-book local store and backup, and preference lambdas, so numbering uses a fixed series. The
 * sign-in and token tests go through AppContainer instead. Tests flip switches on
 * StubServer.gateway, such as offline mode and token expiry, to drive the pending-upload and
 * sign-out paths.
 */
package com.galvalia.kaidan.data.repo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.local.DocBackup
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocLine
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.KnockOff
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.data.session.Session
import com.galvalia.kaidan.data.session.SessionStore
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.ServerSettings
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Gateway mode against the stand-in server (stubs/), through AppContainer.repository with the saved
 * server settings. Documents need the series that a licence brings; the licence stand-in refuses
 * (and the container's licence check runs on the main thread), so for creating documents the
 * repository is built as AppContainer builds it, with a fixed series standing for a licensed device.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class GatewayRepositoryTest {
    private lateinit var server: HttpServer
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val settings = ServerSettings(ctx)
    private val session = SessionStore(ctx)
    private val prefs = AppPrefs(ctx)
    /**
     * Documents default to today's date, so the age-based clearing and the dashboard's date window
     * treat them as recent.
     */
    private val today = LocalDate.now().toString()

    @Before fun start() {
        // English is forced because the error messages asserted below are English text.
        I18n.set(Lang.EN)
        server = StubServer.start()
        signIn("ADMIN", "admin123")
        prefs.saveUpdateUrl(StubServer.baseUrl(server))
    }

    @After fun stop() = server.stop(0)

    /**
     * Switching user is done by saving settings, not by calling login.
     */
    private fun signIn(user: String, password: String) =
        settings.save(false, StubServer.baseUrl(server), "kaidan-phone", "", "BOOK1", user, password)

    /** As AppContainer.repository builds it (local book key from book id and host). */
    private fun repo(series: String = "T01", key: String? = null): GatewaySalesRepository {
        // The key is up to 40 characters of the book id, an underscore, and the hex hash of the
        // lower-cased host, with any character other than letters, digits, '_', '.' and '-'
        // replaced by '_'. For book BOOK1 the key starts "BOOK1_". Passing key gives a separate
        // local store with its own counters.
        val accountKey = key ?: Regex("[^A-Za-z0-9_.-]").replace(
            settings.accountBookId.take(40) + "_" + Integer.toHexString(settings.host.lowercase(Locale.ROOT).hashCode()), "_")
        // Series and preferences are passed as lambdas, so the repository sees their values when
        // each lambda is invoked, not when the repository is built.
        return GatewaySalesRepository(
            GatewayClient(settings, session) { runBlocking { session.clear() } },
            LocalStore(ctx, accountKey), DocBackup(prefs, accountKey), { series },
            { prefs.numberFirst(it) }, { prefs.invoiceDraft }, { prefs.salesLocation }, { prefs.agentFor(it) }, { prefs.multiUom },
        )
    }

    /**
     * The description mirrors the item code, and a blank taxCode leaves the line without a tax
     * code.
     */
    private fun line(code: String, qty: Double, price: Double, uom: String = "UNIT", taxCode: String = "") =
        DocLine(itemCode = code, description = code, uom = uom, qty = qty, unitPrice = price, taxCode = taxCode)

    private fun doc(type: DocType, customer: String, vararg lines: DocLine, date: String = today) =
        SalesDoc(docType = type, docDate = date, customerCode = customer, customerName = customer, lines = lines.toList())

    @Test fun signInSyncsMasterDataAndRights() = runBlocking {
        // Pairing by code gives the connection id that later sign-ins carry; an old code is refused.
        val base = StubServer.baseUrl(server)
        // bind accepts a pairing link as well as a bare code, and returns the books and the
        // connection ids. The older code is refused with a message containing "expired".
        val pair = GatewayClient.bind(base, "https://x/#pair-2468", "dev-1", "Phone")
        assertEquals(listOf("BOOK1"), pair.books.map { it.first })
        assertTrue(runCatching { GatewayClient.bind(base, "PAIR-OLD1", "dev-1", "") }.exceptionOrNull()!!.message!!.contains("expired"))

        val app = AppContainer(ctx)
        // Saves settings that carry the pairing's client and connection ids, so later sign-ins use
        // that connection.
        fun signInAs(user: String, password: String) =
            app.settings.save(false, base, pair.clientId, "", "BOOK1", user, password, connection = pair.connectionId)
        signInAs("ADMIN", "wrong")
        // A wrong password gives a failed Result whose message reports bad credentials; login does
        // not throw.
        assertTrue(app.repository.login("ADMIN", "wrong").exceptionOrNull()?.message.orEmpty().contains("Wrong user name or password"))
        // A server address that answers its token path with a web page: no token.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path answers 200 with an HTML page, so login gets a body without a token and
            // fails with that message.
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("<html>Welcome</html>".toByteArray()) } }
            start()
        }
        app.settings.save(false, "http://127.0.0.1:${page.address.port}/", pair.clientId, "", "BOOK1", "ADMIN", "admin123")
        assertEquals("The server returned no token", app.repository.login("ADMIN", "admin123").exceptionOrNull()?.message)
        page.stop(0)
        signInAs("ADMIN", "admin123")
        // Multi-UOM is switched on because the carton barcode lookup below expects the CTN unit.
        app.prefs.multiUom = true
        val r = app.repository
        // The lower-case "admin" signs in and comes back as ADMIN.
        assertEquals("ADMIN", r.login("admin", "admin123").getOrThrow().username)
        // The count reflects the stub's master data: three customers and four items.
        assertEquals("Synced 3 customers and 4 items", r.syncMasterData().getOrThrow())
        // A lower-case name query finds the single matching customer code.
        assertEquals(listOf("300-A001"), r.searchCustomers("ah seng").getOrThrow().map { it.code })
        assertEquals("300-C001", r.defaultCashCustomer()?.code)
        assertEquals(listOf("SR", "ZR"), r.taxCodes().map { it.code })
        // Of the three payment methods, only the third accepts a reference.
        assertEquals(listOf(false, false, true), r.payMethods().map { it.acceptRef })
        assertEquals(listOf("HQ", "SHOP"), r.locations().map { it.code })
        assertEquals("Mei Ling", r.agents()[1].name)
        // A carton barcode finds the item in that unit (multi-UOM on); stock and serials come from the gateway.
        assertEquals("COKE" to "CTN", r.findItemByCode("9555000000028").getOrThrow().let { it.code to it.scanUnit })
        // Stock and outstanding sales-order quantities are maps keyed by item code; a missing code
        // would fail on the !!.
        assertEquals(480.0, r.stockBalances().getOrThrow()["COKE"]!!, 1e-9)
        assertEquals(15.0, r.soOutstanding().getOrThrow()["RICE5"]!!, 1e-9)
        assertEquals(listOf("SN-0001", "SN-0002"), r.availableSerials("PHONE1").getOrThrow())
        // Item photos come with the sync (picture mode's tiles); items without one have none.
        assertTrue(r.itemPhoto("RICE5") != null && r.itemPhoto("COKE") == null)
        // Admin holds both new and view rights, unlike the clerk below.
        assertTrue(r.can(DocType.RECEIPT, "new") && r.can(DocType.SALES_ORDER, "view"))

        // A clerk without receipt rights: stored and read in one form.
        signInAs("CLERK", "clerk123")
        // A fresh app.repository and a new master sync load the clerk's rights. Both receipt
        // rights are false, while creating invoices stays allowed.
        val clerk = app.repository
        clerk.syncMasterData().getOrThrow()
        assertFalse(clerk.can(DocType.RECEIPT, "new"))
        assertFalse(clerk.can(DocType.RECEIPT, "view"))
        assertTrue(clerk.can(DocType.INVOICE, "new"))
    }

    @Test fun createsUploadsListsAndRenumbers() = runBlocking {
        val r = repo()
        r.syncMasterData().getOrThrow()
        // The first cash sale in series T01 is numbered as type prefix, series, then a five-digit
        // counter. It is uploaded at once while online, so it carries a docKey.
        val cs = r.createDoc(doc(DocType.CASH_SALE, "300-C001", line("COKE", 2.0, 2.5, "CAN")).copy(payMethod = "CASH")).getOrThrow()
        assertEquals("CS-T01-00001", cs.docNo)
        assertTrue(cs.isUploaded && cs.docKey.isNotBlank())
        // 106 is the 100 net plus 6 of tax under code SR, so SR charges 6% on the stub.
        val iv = r.createDoc(doc(DocType.INVOICE, "300-A001", line("PHONE1", 1.0, 100.0, taxCode = "SR"))).getOrThrow()
        assertEquals("IV-T01-00001" to 106.0, iv.docNo to iv.total)

        // Offline: the sales order is kept locally as pending, then uploaded.
        StubServer.gateway.offline = true
        // While offline, createDoc still succeeds: the order is kept as pending and already takes
        // the next number in the series.
        val so = r.createDoc(doc(DocType.SALES_ORDER, "300-A001", line("RICE5", 3.0, 18.9, "BAG"))).getOrThrow()
        assertTrue(so.isPending)
        assertEquals("SO-T01-00001", so.docNo)
        StubServer.gateway.offline = false
        // Back online, uploadPending sends the single pending order. The result holds 1 in its
        // first count, 0 in the other two, and empty text.
        assertEquals(UploadResult(1, 0, 0, ""), r.uploadPending().getOrThrow())
        assertTrue(r.getDoc(DocType.SALES_ORDER, "SO-T01-00001").getOrThrow().isUploaded)

        // The search text "300-a" is matched regardless of case against the invoice's customer
        // code 300-A001.
        assertEquals(listOf("IV-T01-00001"), r.listDocs(DocType.INVOICE, "300-a").getOrThrow().map { it.docNo })
        assertEquals(listOf("SO-T01-00001"), r.listDocs(DocType.SALES_ORDER, "").getOrThrow().map { it.docNo })

        // Another local store (counters from 0): the number the gateway already has is skipped.
        val other = repo(key = "other").createDoc(doc(DocType.CASH_SALE, "300-C001", line("COKE", 1.0, 2.5, "CAN"))).getOrThrow()
        assertEquals("CS-T01-00002", other.docNo)
        // The dashboard reads the uploaded sales back from the gateway.
        assertEquals(listOf("CS-T01-00001", "CS-T01-00002", "IV-T01-00001"),
            r.salesData(LocalDate.now().minusDays(1)).getOrThrow().map { it.docNo }.sorted())
        // Without a series (no licence) nothing is numbered.
        assertTrue(repo(series = "").createDoc(doc(DocType.CASH_SALE, "300-C001", line("COKE", 1.0, 2.5))).isFailure)
    }

    @Test fun receiptCreditCheckAndTransfer() = runBlocking {
        val r = repo()
        r.syncMasterData().getOrThrow()
        // Customer 300-B001 is on hold, so even an invoice of 100 is flagged both suspended and as
        // a problem, with the office message.
        val blocked = r.creditCheck("300-B001", DocType.INVOICE, 100.0).getOrThrow()
        assertTrue(blocked.suspended && blocked.problem)
        assertEquals("Account on hold: call the office", blocked.message)
        // 4600 on an invoice exceeds 300-A001's limit, while a cash sale of 10 for the same
        // customer is not suspended.
        assertTrue(r.creditCheck("300-A001", DocType.INVOICE, 4600.0).getOrThrow().overLimit)
        assertFalse(r.creditCheck("300-A001", DocType.CASH_SALE, 10.0).getOrThrow().suspended)

        assertEquals(listOf("I-000101", "DN-000151", "I-000102"), r.outstandingDocs("300-A001").getOrThrow().map { it.docNo })
        // Knocking off 300 against I-000101 removes it from the outstanding list, and the other
        // two stay in their order.
        val receipt = r.createReceipt(SalesDoc(DocType.RECEIPT, docDate = today, customerCode = "300-A001", customerName = "Ah Seng",
            payments = listOf(PaymentLine("CASH", 300.0)), knockOffs = listOf(KnockOff("RI", "I-000101", amount = 300.0)))).getOrThrow()
        // Receipts use the OR prefix in the same T01 series and start their own counter at 00001.
        assertEquals("OR-T01-00001", receipt.docNo)
        assertEquals(listOf("DN-000151", "I-000102"), r.outstandingDocs("300-A001").getOrThrow().map { it.docNo })

        // Sales order lines into an invoice; what is transferred is no longer open.
        val src = r.transferSources("SO", "300-A001").getOrThrow().single()
        val lines = r.transferLines(src).getOrThrow()
        // The source lines have 10 and 15 left, and the first carries a 10% discount.
        assertEquals(listOf(10.0, 15.0), lines.map { it.remaining })
        assertEquals(10.0, lines[0].discountPct, 1e-9)
        val xfer = DocLine(itemCode = "COKE", description = "Cola", uom = "CAN", qty = 4.0, unitPrice = 2.5,
            fromType = "SO", fromNo = src.docNo, fromSeq = 1, fromMax = 10.0)
        val iv = r.createDoc(doc(DocType.INVOICE, "300-A001", xfer)).getOrThrow()
        // 4 × 2.5 = 10.0, less 10%, gives 9.0: the source line's discount applies although the
        // transferred line sets none.
        assertEquals(9.0, iv.total, 1e-9)
        assertEquals(6.0, r.transferLines(src).getOrThrow()[0].remaining, 1e-9)
        // More than is left on the source line is refused by the gateway.
        assertTrue(r.createDoc(doc(DocType.INVOICE, "300-A001", xfer.copy(qty = 7.0))).isFailure)
    }

    @Test fun approvesVoidsAndPrints() = runBlocking {
        // With invoiceDraft on, invoices are created with acStatus "D", and approval moves them to
        // "A".
        prefs.invoiceDraft = true
        val r = repo()
        r.syncMasterData().getOrThrow()
        val iv = r.createDoc(doc(DocType.INVOICE, "300-A001", line("RICE5", 1.0, 18.9, "BAG"))).getOrThrow()
        assertEquals("D", iv.acStatus)
        val approved = r.approveDoc(DocType.INVOICE, iv.docNo).getOrThrow()
        assertTrue(approved.acStatus == "A" && approved.isUploaded)
        assertTrue(r.approveDoc(DocType.INVOICE, iv.docNo).isSuccess) // "already approved" counts as done

        assertEquals(listOf("Cash Sale A4", "Cash Sale 58mm"), r.reportTemplates(DocType.CASH_SALE).getOrThrow())
        // An empty template name still yields a report, checked by its leading PDF signature.
        val pdf = r.reportPdf(approved, "").getOrThrow()
        assertEquals("%PDF-", String(pdf, 0, 5))
        // This named template fails as a Result instead of throwing.
        assertTrue(r.reportPdf(approved, "Invoice Audit Trail").isFailure)

        // Voiding records the user passed in and removes the invoice from the customer's
        // outstanding documents.
        val voided = r.voidDoc(DocType.INVOICE, iv.docNo, "ADMIN").getOrThrow()
        assertTrue(voided.voided && voided.voidedBy == "ADMIN")
        assertFalse(r.outstandingDocs("300-A001").getOrThrow().any { it.docNo == iv.docNo })
        val cs = r.createDoc(doc(DocType.CASH_SALE, "300-C001", line("COKE", 1.0, 2.5, "CAN"))).getOrThrow()
        // Voiding the cash sale fails, so not every document type can be voided.
        assertTrue(r.voidDoc(DocType.CASH_SALE, cs.docNo, "ADMIN").isFailure)
    }

    @Test fun clearsOldDocsAndRestoresFromBackup() = runBlocking {
        val r = repo()
        r.syncMasterData().getOrThrow()
        // One sale is dated 60 days back and one today. With a 30-day cutoff only the older one
        // counts as old and is cleared, so the result is 1.
        r.createDoc(doc(DocType.CASH_SALE, "300-C001", line("COKE", 1.0, 2.5, "CAN"), date = LocalDate.now().minusDays(60).toString())).getOrThrow()
        val kept = r.createDoc(doc(DocType.CASH_SALE, "300-C001", line("COKE", 1.0, 2.5, "CAN"))).getOrThrow()
        assertEquals(2, r.localDocCount())
        assertEquals(1, r.oldDocCount(30))
        assertEquals(1, r.clearOldDocs(30).getOrThrow())
        assertEquals(listOf(kept.docNo), r.listDocs(DocType.CASH_SALE, "").getOrThrow().map { it.docNo })

        // A reinstall: the local file is gone; the signed backup brings back both documents and the counters.
        assertTrue(ctx.filesDir.resolve("local").listFiles()!!.first { it.name.startsWith("docs-") }.delete())
        val restored = repo()
        // syncDocs restores 2 documents, including the one cleared earlier, because the backup
        // kept it. The CS counter returns to 2, so numbering continues.
        assertEquals(2, restored.syncDocs().getOrThrow())
        assertEquals(2, restored.localStore.docs().counters["CS"])
        assertEquals(kept.docNo, restored.getDoc(DocType.CASH_SALE, kept.docNo).getOrThrow().docNo)
    }

    @Test fun expiredTokenIsRenewedAndARefusedSignInSignsOut() = runBlocking {
        val app = AppContainer(ctx)
        val r = app.repository
        val t = r.login("ADMIN", "admin123").getOrThrow()
        // The session is saved by hand with the returned tokens, so the repository has a refresh
        // token once the stub expires access tokens.
        app.session.save(Session(t.token, "ADMIN", "ADMIN", t.refreshToken))
        StubServer.gateway.expireTokens()
        // With only the access tokens expired, renewal succeeds and the sync goes through.
        assertTrue(r.syncMasterData().isSuccess)
        // The refresh token is revoked and the saved password no longer works: the session ends.
        StubServer.gateway.expireTokens(revoke = true)
        app.settings.save(false, StubServer.baseUrl(server), "kaidan-phone", "", "BOOK1", "ADMIN", "changed")
        // The refusal surfaces as an ApiException carrying HTTP code 401.
        assertEquals(401, (r.outstandingDocs("300-A001").exceptionOrNull() as ApiException).httpCode)
        // The test polls the cached token for up to five seconds, since the session may be cleared
        // after outstandingDocs returns.
        withTimeout(5000) { while (app.session.cachedToken != null) delay(20) }
        assertNull(app.session.cachedToken)
    }
}
