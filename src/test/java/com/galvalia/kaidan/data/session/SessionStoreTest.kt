/*
 * Saves a session through the container's store and checks that both the session flow and the
 * cached token reflect it. It then logs out through the container and waits for the flow to emit
 * null.
 */
package com.galvalia.kaidan.data.session

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.KaidanApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionStoreTest {
    @Test fun sessionSavedThenClearedByLogout() = runBlocking {
        val container = ApplicationProvider.getApplicationContext<KaidanApp>().container
        val store = container.session
        // The trailing 42L is saved and read back unchanged, as the equality below checks.
        store.save(Session("tok", "SALES1", "Sales One", "ref", 42L))
        assertEquals(Session("tok", "SALES1", "Sales One", "ref", 42L), store.session.first())
        assertEquals("tok", store.cachedToken)
        // Logout clears the session, so the test waits up to five seconds for a null emission.
        container.logout()
        withTimeout(5_000) { store.session.first { it == null } }
        assertNull(store.cachedToken)
        // The last username survives logout, read from its own flow.
        assertEquals("SALES1", store.lastUsername.first())
    }
}
