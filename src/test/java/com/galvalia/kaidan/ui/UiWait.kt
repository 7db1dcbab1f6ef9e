package com.galvalia.kaidan.ui

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Waits for a text, letting real time (IO threads), the compose clock and the main looper's clock run. */
internal fun AndroidComposeTestRule<*, *>.waitText(t: String) {
    repeat(150) {
        waitForIdle()
        runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true)) }
        if (onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(20)
        // Debounces run on the compose clock, the repositories' delays on the main looper.
        mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    throw AssertionError("no text \"$t\" on screen:\n" + onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config })
}

internal fun AndroidComposeTestRule<*, *>.field(label: String) = onNode(hasSetTextAction() and hasText(label))
