package com.galvalia.kaidan

import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.license.OfflineUnlock
import com.galvalia.kaidan.ui.dashboard.Period
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import com.galvalia.kaidan.util.Money
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts from the launcher activity, logged out, in English. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    private val app get() = ApplicationProvider.getApplicationContext<KaidanApp>()

    @get:Rule(order = 0) val fresh = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                runBlocking { app.container.session.clear() }
                I18n.set(Lang.EN)
                // The licence/update checks on resume fail at once instead of waiting on the network.
                app.container.prefs.saveUpdateUrl("http://127.0.0.1:9/")
                base.evaluate()
            }
        }
    }

    /** Robolectric reports firstInstallTime 0: without this the trial is over and the app opens locked. */
    @get:Rule(order = 0) val installed = Installed()

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The first screen waits for the stored session, which is read off the main thread. */
    @Before fun firstScreen() = waitFor("the first screen") { rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a text, letting both real time (IO threads) and the main looper's clock run. */
    private fun waitText(t: String) = waitFor(t) {
        // Lazy lists compose only what is on screen: scroll there first.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true)) }
        rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(100) {
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val roots = rule.onAllNodes(isRoot())
        val screen = (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() }
        throw AssertionError("timed out waiting for $what; on screen:\n$screen")
    }

    private fun login(user: String, pw: String) {
        rule.onNodeWithText("User ID").performTextReplacement(user) // the last user is prefilled
        rule.onNodeWithText("Password").performTextInput(pw)
        rule.onNodeWithText("Log in").performClick()
    }

    @Test fun freshStartShowsLogin() {
        rule.onNodeWithText("User ID").assertExists()
        rule.onNodeWithText("Password").assertExists()
        rule.onNodeWithText("Log in").assertExists()
    }

    @Test fun demoLoginReachesHomeWithRecentDocs() {
        login("demo", "x")
        waitText("Hello, DEMO")
        waitText("Recent documents")
        waitText("CS-000002")
    }

    @Test fun wrongPasswordShowsErrorThenLocks() {
        localUsers()
        login("admin", "nope")
        waitText("Wrong user ID or password")
        repeat(4) {
            rule.onNodeWithText("Password").performTextInput("nope") // typing clears the error
            rule.onNodeWithText("Log in").performClick()
            waitText("Wrong user ID or password")
        }
        rule.onNodeWithText("Password").performTextInput("admin")
        rule.onNodeWithText("Log in").performClick()
        waitText("Too many wrong tries")
    }

    @Test fun logoutReturnsToLogin() {
        login("demo", "x")
        waitText("Recent documents")
        rule.onNodeWithContentDescription("Log out").performClick()
        rule.onNodeWithText("Log out").performClick()
        waitText("User ID")
        waitText("DEMO") // last user prefilled
    }

    @Test fun homeNewAndListOpenTheDocumentScreens() {
        login("demo", "x")
        waitText("Cash Sale")
        rule.onAllNodesWithText("List")[0].performClick()
        waitText("Cash Sale List")
        rule.onNodeWithContentDescription("Back").performClick()
        waitText("Cash Sale")
        rule.onAllNodesWithText("New")[0].performClick()
        waitText("New Cash Sale")
    }

    @Test fun switchLanguage() {
        rule.onNodeWithText("中文").performClick()
        rule.onNodeWithText("登录").assertExists()
        rule.onNodeWithText("EN").performClick()
        rule.onNodeWithText("Log in").assertExists()
    }

    @Test fun lockAndUnlockWithPin() {
        login("demo", "x")
        waitText("Recent documents")
        rule.onNodeWithContentDescription("Lock the app").performClick()
        waitText("The app is locked")
        assertTrue(app.container.prefs.appLocked)
        rule.onNodeWithText("Unlock").performClick()
        rule.onNodeWithText("PIN").performTextInput("1234")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Wrong PIN").assertExists()
        assertTrue(app.container.prefs.appLocked)
        rule.onNodeWithText("PIN").performTextInput("0000")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("The app is locked").assertDoesNotExist()
        assertFalse(app.container.prefs.appLocked)
    }

    /** Local users: demo off, with a server that is never reached on these paths. */
    private fun localUsers() = app.container.settings.save(false, "http://127.0.0.1:9/", "id", "", "BOOK", "u", "p")

    @Test fun forgotPasswordByEmailIsRefusedByTheLicenceServer() {
        val server = StubServer.start()
        try {
            localUsers()
            app.container.prefs.saveUpdateUrl(StubServer.baseUrl(server))
            waitFor("the licence check") { !app.container.license.checking }
            rule.onNodeWithText("Forgot password?").performClick()
            rule.onNodeWithText("Login ID").performTextReplacement("ADMIN") // the last user may be prefilled
            rule.onNodeWithText("Send code").performClick()
            waitText("refuses every request (pwreset_request)")
        } finally { server.stop(0) }
    }

    @Test fun forgotPasswordWithSupportUnlockCodeSetsTheNewPassword() {
        localUsers()
        waitFor("the licence check") { !app.container.license.checking }
        rule.onNodeWithText("Forgot password?").performClick()
        rule.onNodeWithText("Login ID").performTextReplacement("ADMIN") // the last user may be prefilled
        rule.onNodeWithText("Use an unlock code from support").performClick()
        rule.onNodeWithText("New password").performTextInput("neu123")
        rule.onNodeWithText("Confirm new password").performTextInput("neu123")
        val codeField = rule.onNodeWithText("Unlock code from support (10 digits)")
        codeField.performTextInput("0000000000")
        rule.onNodeWithText("Change password").performClick()
        waitText("Wrong unlock code")
        // What support computes from the request code shown on screen.
        val off = app.container.license.offline
        val answer = OfflineUnlock.compute(
            Base64.decode(off.keyBase64, Base64.NO_WRAP), app.container.prefs.deviceId, "ADMIN", off.requestCode("ADMIN"))
        codeField.performTextClearance()
        codeField.performTextInput(answer)
        rule.onNodeWithText("Change password").performClick()
        waitText("Your password has been changed")
        assertTrue(app.container.users.verifyPassword("ADMIN", "neu123"))
    }

    @Test fun homeCardsFollowShowOnHomeAndDeniedRights() {
        val server = StubServer.start()
        try {
            app.container.prefs.setShowOnHome(DocType.INVOICE, false)
            // The stand-in's CLERK may neither list nor make AR receipts.
            app.container.settings.save(false, StubServer.baseUrl(server), "kaidan-phone", "", "BOOK1", "CLERK", "clerk123")
            login("admin", "admin")
            waitText("Last sync never")
            rule.onNodeWithText("Sync").performClick()
            waitText("Synced")
            waitText("Receipt (OR)")
            rule.onNode(hasText("New") and hasAnySibling(hasText("Receipt (OR)"))).assertIsNotEnabled()
            rule.onNode(hasText("List") and hasAnySibling(hasText("Receipt (OR)"))).assertIsNotEnabled()
            waitText("Sales Order")
            rule.onNode(hasText("New") and hasAnySibling(hasText("Sales Order"))).assertIsEnabled()
            waitText("Cash Sale")
            rule.onNodeWithText("Invoice").assertDoesNotExist()
        } finally { server.stop(0) }
    }

    @Test fun dashboardSumsTheStandInSalesPerPeriod() {
        val server = StubServer.start()
        try {
            val book = StandInBook(StubServer.baseUrl(server))
            val today = LocalDate.now()
            book.post("cashsales", today, "COKE", 4.0, 2.5)
            book.post("salesinvoices", today.minusDays(40), "RICE5", 2.0, 18.9) // before this month, within 3
            app.container.settings.save(false, StubServer.baseUrl(server), "kaidan-phone", "", "BOOK1", "ADMIN", "admin123")
            login("admin", "admin") // the local admin; the gateway sign-in comes from the server settings
            waitText("Sales dashboard")
            rule.onNodeWithText("Open").performClick()
            // Expected from what the stand-in holds, as its own rows say.
            val rows = book.rows("cashsales") + book.rows("salesinvoices")
            fun total(p: Period) = rows.filter {
                LocalDate.parse(it.s("DocDate").take(10)) in p.range() && it.s("Cancelled") != "T" && it.s("DocStatus") !in setOf("D", "V")
            }.sumOf { it.s("FinalTotal").toDouble() }
            waitText(Money.rm(total(Period.MONTH)))
            waitText("COKE")
            rule.onNodeWithText("3 months").performClick()
            waitText(Money.rm(total(Period.M3)))
            waitText("RICE5")
            assertTrue(total(Period.M3) > total(Period.MONTH))
        } finally { server.stop(0) }
    }

    /** The stand-in's gateway, reached as any client reaches it: a token, then v1 data calls. */
    private class StandInBook(private val base: String) {
        private val http = OkHttpClient()
        private fun call(b: Request.Builder) = http.newCall(b.build()).execute().use { Json.parseToJsonElement(it.body!!.string()) }
        private val token = call(Request.Builder().url(base + "oauth/token").post(FormBody.Builder()
            .add("grant_type", "password").add("client_id", "kaidan-phone").add("username", "ADMIN").add("password", "admin123").build()))
            .jsonObject["access_token"]!!.jsonPrimitive.content
        private fun data(entity: String, q: String = "") =
            Request.Builder().url("${base}v1/BOOK1/data/$entity$q").header("Authorization", "Bearer $token")

        fun post(entity: String, date: LocalDate, item: String, qty: Double, price: Double) = call(data(entity).post(
            """{"DebtorCode":"300-A001","DocDate":"$date","Detail":[{"ItemCode":"$item","Description":"$item","UOM":"UNIT","Qty":$qty,"UnitPrice":$price}]}"""
                .toRequestBody("application/json".toMediaType())))

        fun rows(entity: String) = call(data(entity, "?pageSize=1000")).jsonObject["value"]!!.jsonArray.map { it.jsonObject }
    }

    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content.orEmpty()
}
