package com.galvalia.kaidan

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import stubs.StubServer

/**
 * Starts the app under Robolectric the way a launcher does: the stand-in server first (its address
 * is printed and given to the app's own server settings), then the MAIN/LAUNCHER activity of the
 * manifest; saves target/screenshots/app.png and prints the texts on screen.
 * Run: mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false  (not part of the normal run)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        val server = StubServer.start()
        val url = StubServer.baseUrl(server)
        println("stand-in server: $url")
        val app = ApplicationProvider.getApplicationContext<KaidanApp>()
        // Through the app's own settings: the server page's fields and the update/licence source.
        with(app.container.settings) {
            save(demoMode, url, clientId, clientSecret, accountBookId, loginId, loginPassword)
        }
        app.container.prefs.saveUpdateUrl(url)
        // Robolectric reports the install time as 1970, which would end the trial at once; a phone
        // that just installed the app reports now.
        Installed.set(0)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        println("launching ${launch.component ?: launch}")
        try {
            ActivityScenario.launch<Activity>(launch).use { sc ->
                // Let the start-up calls to the stand-in (licence, update check) answer.
                repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
                compose.waitForIdle()
                val out = System.getProperty("shot", "target/screenshots/app.png")
                sc.onActivity {
                    runCatching { println("screenshot: " + it.captureWindow().savePng(out)) }
                        .onFailure { e -> println("screenshot failed: $e") }
                }
                val texts = mutableListOf<String>()
                fun walk(n: SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                    n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[field] " + it.text }
                    n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[icon] $it" }
                    n.children.forEach(::walk)
                }
                // The screen and any dialog over it (each has its own root).
                compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
                println("visible texts: $texts")
            }
        } finally { server.stop(0) }
    }
}
