package com.galvalia.kaidan.update

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.Installed
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.MainActivity
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** From the app's start: the update stand-in offers 1.27.0 (versionCode 57), newer than this app. */
@RunWith(AndroidJUnit4::class)
class UpdateFromAppTest {
    private val app get() = ApplicationProvider.getApplicationContext<KaidanApp>()

    @get:Rule val rule = createEmptyComposeRule()

    private fun waitText(t: String) {
        repeat(100) {
            rule.waitForIdle()
            if (rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("no text \"$t\" on screen")
    }

    @Test fun newerReleaseIsFoundDownloadedCheckedAndHandedToTheInstaller() {
        Installed.set(0)
        runBlocking { app.container.session.clear() }
        I18n.set(Lang.EN)
        val server = StubServer.start()
        app.container.prefs.saveUpdateUrl(StubServer.baseUrl(server))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                waitText("New version v1.27.0")
                rule.onNodeWithText("Update now").performClick()
                waitText("Download complete. Tap Install.")
                val um = app.container.updater
                val file = (um.download as DownloadState.Ready).file
                val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
                assertEquals(um.available?.latest?.sha256, sha)
                assertTrue(file.canonicalPath.startsWith(app.filesDir.canonicalPath))

                rule.onNodeWithText("Install").performClick()
                val i = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, i.action)
                assertEquals("application/vnd.android.package-archive", i.type)
                assertEquals("com.galvalia.kaidan.fileprovider", i.data?.authority)
                assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }
        } finally {
            server.stop(0)
        }
    }
}
