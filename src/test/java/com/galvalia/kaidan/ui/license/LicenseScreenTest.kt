/*
 * Launches MainActivity through ActivityScenario against a local StubServer and checks the licence
 * screen: the trial banner and days left, the masked hardware ID, the support contacts and the
 * intents they start, refused register and activate requests, and the locked screen once the trial
 * is over. Each test calls start first, which sets the install age, clears the session, fixes the
 * language and points the update URL at the server, and stop closes both after each test. Replies
 * arrive off the main thread, so waitText and idle poll while letting real time and Robolectric's
 * main looper run.
 */
package com.galvalia.kaidan.ui.license

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.BuildConfig
import com.galvalia.kaidan.Installed
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.MainActivity
import com.galvalia.kaidan.license.maskHardwareId
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The licence screen from the app's start, against the licence stand-in (which refuses everything). */
@RunWith(AndroidJUnit4::class)
class LicenseScreenTest {
    /**
     * A getter, so the application and its container are fetched again on each access.
     */
    private val app get() = ApplicationProvider.getApplicationContext<KaidanApp>()
    private val lm get() = app.container.license
    /**
     * Set only by start, so stop throws if a test ends without calling start first.
     */
    private lateinit var server: HttpServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @get:Rule val rule = createEmptyComposeRule()

    /** Starts the app as installed [daysAgo] days ago, logged out, with the licence/update server on the stand-in. */
    private fun start(daysAgo: Int) {
        Installed.set(daysAgo)
        runBlocking { app.container.session.clear() }
        I18n.set(Lang.EN)
        server = StubServer.start()
        StubServer.update.versionCode = BuildConfig.VERSION_CODE   // no update dialog on top
        app.container.prefs.saveUpdateUrl(StubServer.baseUrl(server))
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stop() { scenario.close(); server.stop(0) }

    private fun waitText(t: String) {
        // Up to 100 rounds of a 20 ms sleep and 100 ms of main-looper time, so it gives up after
        // about 2 s real and 10 s looper time. Each round first tries to scroll any scrollable
        // node to the text, ignoring failures, then checks for a substring match.
        repeat(100) {
            rule.waitForIdle()
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true)) }
            if (rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("no text \"$t\" on screen")
    }

    /**
     * Scrolls the match into view before it is used, so fields below the fold can take input. sub
     * allows a substring match for labels that carry more text.
     */
    private fun node(t: String, sub: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(t, substring = sub).performScrollTo()

    /** Demo login, then the trial banner's License button. */
    private fun openLicense() {
        rule.onNodeWithText("User ID").performTextReplacement("demo")
        rule.onNodeWithText("Password").performTextInput("x")
        rule.onNodeWithText("Log in").performClick()
        // With an install age of 0 days, the banner is expected to read 30 days left.
        waitText("Trial: 30 days left")
        rule.onNodeWithText("License").performClick()
        waitText("Hardware ID")
    }

    /**
     * Polls lm.checking up to 100 times with 20 ms sleeps and returns once no licence check is
     * running. It also returns quietly if checking is still true after the last try.
     */
    private fun idle() { repeat(100) { if (!lm.checking) return; Thread.sleep(20); rule.waitForIdle() } }

    @Test fun licenseScreenShowsTheTrialAndDaysLeft() {
        start(0)
        openLicense()
        rule.onNodeWithText("Trial: 30 days left").assertExists()
        waitText("Trial ends: ")
        // The hardware ID is shown masked, so the expected text is built with maskHardwareId from
        // the manager's deviceId.
        node(maskHardwareId(lm.deviceId)).assertExists()
        // The support contacts came with the stand-in's refusal of the licence check on start.
        waitText("Tel / WhatsApp: 012-345 6789")
        node("Email: support@standin.example").assertExists()
        // Leaving the licence screen and opening Settings checks that the same contacts are shown
        // there.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        waitText("Tel / WhatsApp: 012-345 6789")
        node("Email: support@standin.example").assertExists()
        // Robolectric records started activities instead of running them, and nextStartedActivity
        // returns the latest one, so the intent's data URI can be compared.
        node("WhatsApp").performClick()
        assertEquals("https://wa.me/60123456789", shadowOf(app).nextStartedActivity.dataString)
        node("Email").performClick()
        assertEquals("mailto:support@standin.example", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun activateAndRegisterAreRefusedByTheStandIn() {
        start(0)
        openLicense()
        node("* Name").performTextInput("Ah Seng")
        node("* Company", sub = true).performTextInput("Ah Seng Mini Market")
        node("* Email").performTextInput("owner@shop.my")
        node("* WeChat", sub = true).performTextInput("0123456789")
        // Waits out any licence check still running before the button is pressed.
        idle()
        node("I have paid", sub = true).performClick()
        waitText("The stand-in licence server refuses every request (register).")

        node("Enter PID").performClick()
        node("PID").performTextInput("ABCD-EFGH-1234")
        node("Email used for the purchase").performTextInput("owner@shop.my")
        idle()
        node("Activate").performClick()
        waitText("The stand-in licence server refuses every request (activate).")
        // After both refusals the trial banner is unchanged, so a refused request leaves the trial
        // state as it was.
        node("Trial: 30 days left").assertExists()
    }

    @Test fun pastTheTrialTheAppOpensLockedOnTheLicenseScreen() {
        // 31 days is one day past the 30-day trial seen in the other tests.
        start(31)
        waitText("The trial has ended")
        waitText("Buy or activate a license to keep using the app.")
        // With no login field and no Back button, the app opens straight on the licence screen and
        // offers no way out of it.
        rule.onNodeWithText("User ID").assertDoesNotExist()
        rule.onNodeWithContentDescription("Back").assertDoesNotExist()
        // Checks that the manager's state is locked, not only the UI.
        assertTrue(lm.state.locked)
    }
}
