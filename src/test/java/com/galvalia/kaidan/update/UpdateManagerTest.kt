/*
 * Exercises UpdateManager against StubServer's update endpoint, in a plain Application with
 * package installs allowed. start points the update URL at a fresh server and stop shuts it down.
 * check(true) fills available with a newer release. startUpdate then downloads it, moving download
 * from Idle and Downloading to Ready or Failed, and a second startUpdate once Ready hands the file
 * to the installer.
 */
package com.galvalia.kaidan.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.BuildConfig
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** App updates against the update stand-in (stubs/UpdateStub.kt), which offers versionCode 57. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class UpdateManagerTest {
    private lateinit var server: HttpServer
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(ctx)
    /**
     * Built on first use inside a test, which comes after start has run.
     */
    private val um by lazy { UpdateManager(ctx, prefs, CoroutineScope(Dispatchers.IO)) }

    @Before fun start() {
        I18n.set(Lang.EN)
        server = StubServer.start()
        prefs.saveUpdateUrl(StubServer.baseUrl(server))
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun stop() = server.stop(0)

    /** Starts the download and waits until it is Ready or Failed. */
    private fun downloaded(): DownloadState {
        um.startUpdate()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 10 ms while the state is Idle or Downloading and gives up after 10 s,
        // returning whatever state it is in by then.
        while ((um.download is DownloadState.Idle || um.download is DownloadState.Downloading) && System.currentTimeMillis() < end) Thread.sleep(10)
        return um.download
    }

    @Test fun newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() = runBlocking {
        // On success check returns null, and the release is read from available.
        assertNull(um.check(true))
        assertEquals("1.27.0", um.available?.latest?.versionName)
        assertTrue(um.dialogVisible)
        val file = (downloaded() as DownloadState.Ready).file
        // Hashes the downloaded bytes to lower-case hex, two digits per byte, to match the
        // announced sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(um.available?.latest?.sha256, sha)
        // Canonical paths resolve .. and links, so this checks where the file really lies.
        assertTrue(file.canonicalPath.startsWith(ctx.filesDir.canonicalPath))

        um.startUpdate()   // the dialog's Install
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The APK reaches the installer as a FileProvider content URI with read permission
        // granted, not as a file path.
        assertEquals("com.galvalia.kaidan.fileprovider", i.data?.authority)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun wrongChecksumIsRefusedAndNothingIsInstalled() = runBlocking {
        StubServer.update.announcedSha = "0".repeat(64)
        assertNull(um.check(true))
        val d = downloaded() as DownloadState.Failed
        assertTrue(d.message, d.message.startsWith("Checksum mismatch"))
        // After the mismatch, neither the rejected file remains under update/ nor is any install
        // activity started.
        assertFalse(ctx.filesDir.resolve("update/kaidan-57.apk").exists())
        assertNull(shadowOf(ctx).nextStartedActivity)
    }

    @Test fun noUpdateWhenTheServersVersionIsNotNewer() = runBlocking {
        // The same version as the app is not newer, so nothing is offered and no dialog is shown.
        StubServer.update.versionCode = BuildConfig.VERSION_CODE
        assertNull(um.check(true))
        assertNull(um.available)
        assertFalse(um.dialogVisible)
        // An automatic check waits checkHours after the last one.
        StubServer.update.versionCode = BuildConfig.VERSION_CODE + 1
        // This check(false) comes right after the manual check, inside that wait, so the newer
        // version is not seen.
        assertNull(um.check(false))
        assertNull(um.available)
    }
}
