/*
 * Runs the settings screens end to end in MainActivity: users and passwords, home toggles,
 * clearing old documents, server connection by hand, by pairing code and by imported file, and the
 * cash-sale customer. start clears the session, sets English, saves local settings unless in demo
 * mode, then runs an optional before block that can seed data ahead of launch. The helpers click
 * through semantics actions after an optional scroll, and waitFor polls real time, the main looper
 * and the compose clock. Server tests start StubServer through stub(), and stop closes it along
 * with the scenario.
 */
package com.galvalia.kaidan.ui.settings
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.Installed
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.MainActivity
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class SettingsScreensTest {
    @get:Rule(order = 0) val installed = Installed()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * A getter, so the container is read from the current application on each access.
     */
    private val c get() = ApplicationProvider.getApplicationContext<KaidanApp>().container

    /** Starts the app from its launcher activity; outside demo mode the server is [url] and login is local. */
    private fun start(demo: Boolean = false, url: String = "http://127.0.0.1:9/", before: () -> Unit = {}): ActivityScenario<MainActivity> {
        I18n.set(Lang.EN)
        runBlocking { c.session.clear() }
        c.prefs.saveUpdateUrl("http://127.0.0.1:9/")
        if (!demo) c.settings.save(false, url, "APP", "", "BOOK", "u", "p")
        // Runs after the settings are saved and before launch, so seeded documents or synced
        // master data are in place when the activity starts.
        before()
        // Kept in the field so stop can close it.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Waits for a text, letting both real time (IO threads) and the main looper's clock run. */
    private fun waitFor(m: SemanticsMatcher, what: String = m.description) {
        // At most 150 rounds of a 20 ms sleep plus 100 ms on both the looper and the compose
        // clock, which is about 3 s real and 15 s app time before it fails.
        repeat(150) {
            rule.waitForIdle()
            if (rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
        }
        // On failure, collects every text in the unmerged tree so the error shows what was on
        // screen instead.
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        throw AssertionError("nothing on screen: $what; texts: $texts")
    }

    private fun waitText(t: String) = waitFor(hasText(t, substring = true))

    /**
     * Matches an editable node whose text includes the label. The scroll is attempted and any
     * failure is ignored, since the node may not sit in a scrollable container.
     */
    private fun field(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)

    /**
     * Invokes the node's OnClick semantics action directly instead of sending a touch.
     */
    private fun tap(m: SemanticsMatcher) =
        rule.onNode(m).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    private fun click(t: String) = tap(hasText(t))

    private fun login(id: String, pw: String) {
        waitText("Log in")
        field("User ID", id); field("Password", pw); click("Log in")
        // The Settings icon appearing marks that login has reached home.
        waitFor(hasContentDescription("Settings"))
    }

    /** From home: the settings menu, then the rows named. */
    private fun open(vararg rows: String) {
        // Takes the first node with that description, which still works when several match.
        rule.onAllNodes(hasContentDescription("Settings"))[0].performClick()
        // Each row is waited for before it is clicked, since the previous screen may still be
        // loading.
        rows.forEach { waitText(it); click(it) }
    }

    @Test
    fun addUser_logInAsIt_resetAndDelete() {
        start(); login("admin", "admin")
        open("Users & Password")
        // A one-letter ID is refused with the 2-20 message. The next line replaces only the ID,
        // and the password field keeps pass1.
        field("Login ID (2-20, may include . - _)", "x"); field("Initial password (min 4)", "pass1"); click("Add user")
        waitText("Login ID: 2-20 letters")
        field("Login ID (2-20, may include . - _)", "anna"); click("Add user")
        waitText("anna added")
        // The user was created as anna, logs in as ANNA, and the session holds ANNA, so the ID is
        // expected to match regardless of case.
        c.logout(); login("ANNA", "pass1")
        assertEquals("ANNA", runBlocking { c.session.session.first() }?.username)
        c.logout(); login("ADMIN", "admin"); open("Users & Password")
        // The list rows are ADMIN, then ANNA.
        rule.onAllNodesWithText("Reset pwd")[1].apply { performScrollTo() }.performSemanticsAction(SemanticsActions.OnClick)
        // The only editable field inside the dialog is the new password.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("newpw"); click("OK")
        waitText("Password of ANNA has been reset")
        // A reset both sets the new password and flags the user to change it.
        assertTrue(c.users.verifyPassword("ANNA", "newpw") && c.users.find("ANNA")!!.mustChange)
        rule.onAllNodesWithText("Delete")[1].apply { performScrollTo() }.performSemanticsAction(SemanticsActions.OnClick)
        // The first Delete only opens the dialog, and the Delete inside it carries out the
        // deletion.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitText("ANNA deleted")
        assertEquals(null, c.users.find("ANNA"))
        // the last admin stays
        assertEquals("LASTADMIN", c.users.delete("ADMIN"))
    }

    @Test
    fun changeOwnPassword_tooShortRefused() {
        start(); login("admin", "admin"); open("Users & Password")
        field("Current password", "admin"); field("New password (min 4)", "abc"); field("Confirm new password", "abc")
        // abc is 3 characters, one short of the minimum of 4, so the button stays disabled.
        rule.onNodeWithText("Update password").assertIsNotEnabled()
        // With a valid new password the button is enabled, and the wrong current password is
        // refused after the click instead.
        field("Current password", "wrong"); field("New password (min 4)", "secret9"); field("Confirm new password", "secret9")
        click("Update password"); waitText("Current password is incorrect")
        // Only the current password is replaced, so the new and confirm fields still hold the
        // earlier value.
        field("Current password", "admin"); click("Update password"); waitText("Password updated")
        assertTrue(c.users.verifyPassword("ADMIN", "secret9"))
    }

    @Test
    fun hideDocTypeFromHome() {
        // open() with no rows only opens the settings menu.
        start(demo = true); login("demo", "x"); open()
        waitText("Home screen")
        val label = DocType.SALES_ORDER.label
        // The home toggles are siblings in one column, one per type in DocType order.
        rule.onAllNodes(isToggleable() and hasAnySibling(hasText(label, substring = true)))[DocType.SALES_ORDER.ordinal]
            .performScrollTo().performClick()
        rule.waitForIdle()
        // The toggle is read back from prefs after one idle pass.
        assertFalse(c.prefs.showOnHome(DocType.SALES_ORDER))
        rule.onNode(hasContentDescription("Back")).performClick(); waitText("Cash Sale")
        // An exact-text match finds nothing on home for the hidden type, while Cash Sale is still
        // shown.
        assertTrue(rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isEmpty())
        assertTrue(c.prefs.showOnHome(DocType.CASH_SALE))
    }

    @Test
    fun clearDocsOlderThan30Days() {
        // 45 days back is past the 30-day cut-off chosen below.
        val old = LocalDate.now().minusDays(45).toString()
        start {
            runBlocking {
                // Seeded before launch: CS-1 old, CS-2 dated today, and CS-3 old but with the
                // failed status.
                c.repository.localStore!!.updateDocs { d ->
                    d.copy(docs = listOf(
                        SalesDoc(DocType.CASH_SALE, "CS-1", old, "C1", "A"),
                        SalesDoc(DocType.CASH_SALE, "CS-2", LocalDate.now().toString(), "C1", "A"),
                        SalesDoc(DocType.CASH_SALE, "CS-3", old, "C1", "A", status = SalesDoc.STATUS_FAILED),
                    ))
                }
            }
        }
        login("admin", "admin"); open("Clear uploaded old documents")
        waitText("3 document(s) on this phone.")
        click("Older than 30 days"); click("Clear")
        // Only CS-1 goes: CS-2 is too new, and CS-3 is old but failed. That is 1 of 3 cleared,
        // leaving CS-2 and CS-3.
        waitText("Cleared 1 document(s)")
        assertEquals(listOf("CS-2", "CS-3"), runBlocking { c.repository.localStore!!.docs().docs.map { it.docNo } })
    }

    /**
     * Nullable because only some tests call stub(), and stop handles both cases.
     */
    private var server: HttpServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun stop() { scenario?.close(); server?.stop(0) }
    /**
     * Starts a StubServer, keeps it for stop, and returns its base URL.
     */
    private fun stub() = StubServer.baseUrl(StubServer.start().also { server = it })

    @Test
    fun leaveDemo_testConnection_save_signIn() {
        val url = stub()
        start(demo = true); login("ADMIN", "x"); open("Server Connection")
        // onNode fails when more than one node matches, so this clicks the single toggle on the
        // screen before the fields are filled.
        rule.onNode(isToggleable()).performClick()
        field("ServerURL", url); field("ClientID", "kaidan-server"); field("ClientSecret", "wrong")
        field("AccountBookID", "BOOK1"); field("LoginID", "ADMIN"); field("LoginPassword", "admin123")
        // Test connection reports the wrong client secret, and only the corrected secret on the
        // next line signs in.
        click("Test connection"); waitText("Wrong client secret")
        field("ClientSecret", "s3cret-42"); click("Test connection"); waitText("Signed in, account book OK")
        // Save returns to the settings menu, whose Users & Password row is waited for.
        click("Save"); waitText("Users & Password")
        assertFalse(c.settings.demoMode)
        // After saving, a local admin login works, and both master-data sync and customer search
        // go through the server.
        c.logout(); login("admin", "admin")
        assertTrue(runBlocking { c.repository.syncMasterData() }.isSuccess)
        assertTrue(runBlocking { c.repository.searchCustomers("Ah Sen") }.getOrThrow().isNotEmpty())
    }

    @Test
    fun pairByCode_unknownRefused() {
        start(url = stub()); login("admin", "admin"); open("Server Connection")
        field("Pairing code", "nope-1"); click("Pair"); waitText("Wrong pairing code")
        // A known code sets the client credentials itself, as the last assertion checks: paired,
        // the client ID set, and an empty secret.
        field("Pairing code", "pair-2468"); click("Pair"); waitText("This phone is paired：Stand-in Trading Sdn Bhd")
        field("AccountBookID", "BOOK1"); field("LoginID", "ADMIN"); field("LoginPassword", "admin123")
        click("Test connection"); waitText("Signed in, account book OK")
        click("Save"); waitText("Users & Password")
        assertTrue(c.settings.paired && c.settings.clientId == "kaidan-phone" && c.settings.clientSecret.isEmpty())
    }

    @Test
    fun importConnectionFile() {
        val url = stub()
        val scenario = start(); login("admin", "admin"); open("Server Connection")
        // A ZIP with one text entry in the key: value and key=value form.
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z ->
                z.putNextEntry(ZipEntry("conn.txt"))
                z.write("ServerURL: $url\nClientID=kaidan-server\nClientSecret: s3cret-42\nAccountBookID: BOOK1\nLoginID: ADMIN\nLoginPassword: admin123\n".toByteArray())
            }
        }.toByteArray()
        // Starts the file picker for a result. Robolectric only records it, and onActivity answers
        // it below.
        click("Import settings file")
        scenario.onActivity { a ->
            val uri = Uri.parse("content://test/conn.zip")
            // Registers the ZIP bytes under a content URI so the app's contentResolver can read
            // them.
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(zip))
            val sa = shadowOf(a)
            // Hands RESULT_OK and that URI back for the recorded request, as a picker would.
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Test connection is never clicked, so the sign-in message shows that the import runs the
        // connection test itself.
        waitText("Signed in, account book OK")
        click("Save"); waitText("Users & Password")
        // Five imported values are compared, and the login password is not among them.
        assertEquals(listOf(url, "kaidan-server", "s3cret-42", "BOOK1", "ADMIN"),
            c.settings.run { listOf(baseUrl, clientId, clientSecret, accountBookId, loginId) })
    }

    @Test
    fun cashSaleCustomer_onNewCashSale() {
        val url = stub()
        start {
            // The settings are saved and master data synced before launch, so the customer search
            // on Billing has data.
            c.settings.save(false, url, "kaidan-server", "s3cret-42", "BOOK1", "ADMIN", "admin123")
            runBlocking { c.repository.syncMasterData().getOrThrow() }
        }
        login("admin", "admin"); open("Billing")
        // Choosing the customer by code stores it in prefs as the cash-sale customer.
        field("Search customer", "Ah Sen"); waitText("300-A001"); click("300-A001")
        waitText("(300-A001)")
        assertEquals("300-A001", c.prefs.cashCustomerCode)
        rule.onNode(hasContentDescription("Back")).performClick(); waitText("Users & Password")
        rule.onNode(hasContentDescription("Back")).performClick(); waitText("Sync")
        // Scrolls home until a New button is in view, then clicks the first one.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("New"))
        rule.onAllNodes(hasText("New"))[0].performClick()
        // The new cash sale is expected to open with the chosen customer already filled in.
        waitText("Ah Seng Mini Market")
    }
}
