package com.galvalia.kaidan

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts from the launcher activity, logged out, in English. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    private val app get() = ApplicationProvider.getApplicationContext<KaidanApp>()

    @get:Rule(order = 0) val fresh = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                runBlocking { app.container.session.clear() }
                I18n.set(Lang.EN)
                base.evaluate()
            }
        }
    }

    /** Robolectric reports firstInstallTime 0: without this the trial is over and the app opens locked. */
    @get:Rule(order = 0) val installed = Installed()

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Waits for a text, letting both real time (IO threads) and the main looper's clock run. */
    private fun waitText(t: String) {
        repeat(100) {
            rule.waitForIdle()
            // Lazy lists compose only what is on screen: scroll there first.
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true)) }
            if (rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("no text \"$t\" on screen")
    }

    private fun login(user: String, pw: String) {
        rule.onNodeWithText("User ID").performTextInput(user)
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
        app.container.settings.save(false, "http://127.0.0.1:9/", "id", "", "BOOK", "u", "p")
        login("admin", "nope")
        waitText("Wrong user ID or password")
        repeat(4) {
            rule.onNodeWithText("Password").performTextInput("nope")
            rule.onNodeWithText("Log in").performClick()
            rule.waitForIdle()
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
}
