/*
 * Runs LicenseManager against the stub server, whose licence endpoint turns down every request. It
 * checks that each online action reports that refusal while the trial state stays unchanged.
 * Installed.set fixes how many days ago the app counts as installed, which drives the 30-day
 * trial. The offline unlock test computes the expected answer with OfflineUnlock.compute from the
 * manager's key and the device id.
 */
package com.galvalia.kaidan.license

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.Installed
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.StubServer

/** Licence checks against the licence stand-in (stubs/LicenseStub.kt), which refuses everything. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LicenseManagerTest {
    private lateinit var server: HttpServer
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(ctx)
    /**
     * With the Unconfined dispatcher, work the manager launches starts on the calling test thread
     * until its first suspension.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @Before fun start() {
        // Day 0 of the install gives the full 30 days in the first test.
        Installed.set(0)
        I18n.set(Lang.EN)
        server = StubServer.start()
        prefs.saveUpdateUrl(StubServer.baseUrl(server))
    }

    @After fun stop() = server.stop(0)

    /**
     * Builds the refusal text the stub returns for the named action.
     */
    private fun refused(action: String) = "The stand-in licence server refuses every request ($action)."

    @Test fun everyActionIsRefusedAndTheTrialStays() = runBlocking {
        val lm = LicenseManager(ctx, prefs, scope)
        // trialEnd is copied from the state itself, since it depends on the current date.
        assertEquals(LicenseState(LicStatus.TRIAL, 30, lm.state.trialEnd), lm.state)
        assertFalse(lm.activateByPaddle("ABCD-EFGH-1234", "owner@shop.my"))
        assertEquals(refused("activate"), lm.lastError)
        assertEquals(refused("register"), lm.register("Ah Seng", "Ah Seng Mini Market", "owner@shop.my", "0123456789"))
        assertEquals(refused("check"), lm.check("ADMIN"))
        assertEquals(refused("recover"), lm.recoverLicense("owner@shop.my", "Ah Seng", "0123456789").exceptionOrNull()?.message)
        // forgotPassword wraps the refusal in PasswordResult.Failure instead of returning a
        // string.
        assertEquals(PasswordResult.Failure(refused("pwreset_request")), lm.forgotPassword("ADMIN"))
        assertEquals(LicStatus.TRIAL, lm.state.status)
        assertFalse(lm.state.confirmed)
    }

    @Test fun trialEndsThirtyDaysAfterInstall() {
        Installed.set(29)
        // Day 29 leaves 1 of 30 days; day 31 is past the end, so the status is EXPIRED and the
        // state locked.
        assertEquals(1, LicenseManager(ctx, prefs, scope).state.daysLeft)
        Installed.set(31)
        val st = LicenseManager(ctx, prefs, scope).state
        assertEquals(LicStatus.EXPIRED, st.status)
        assertTrue(st.locked)
    }

    @Test fun offlineUnlockTakesOnlyTheAnswerToItsRequestCode() {
        val un = LicenseManager(ctx, prefs, scope).offline
        // The request code is asked for "admin", while compute is given "ADMIN", so verify and
        // requestCode must upper-case the id.
        val ch = un.requestCode("admin")
        val right = OfflineUnlock.compute(Base64.decode(un.keyBase64, Base64.NO_WRAP), prefs.deviceId, "ADMIN", ch)
        // The wrong answer is the right one plus 1, wrapped within ten decimal digits and
        // zero-padded: for example, 9999999999 becomes 0000000000.
        val wrong = ((right.toLong() + 1) % 10_000_000_000L).toString().padStart(10, '0')
        assertEquals(OfflineUnlock.Result.WRONG, un.verify("admin", wrong))
        assertEquals(OfflineUnlock.Result.OK, un.verify("admin", right))
        assertEquals(OfflineUnlock.Result.WRONG, un.verify("admin", right))   // one use only
    }
}
