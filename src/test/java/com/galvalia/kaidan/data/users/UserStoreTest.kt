/*
 * Tests the on-device user list held by the container: default admin sign-in, lockout after
 * repeated wrong passwords, and password and user management. Fresh UserStore instances over the
 * same app storage show that changes persist.
 */
package com.galvalia.kaidan.data.users

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.KaidanApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UserStoreTest {
    private val app = ApplicationProvider.getApplicationContext<KaidanApp>()
    private val users = app.container.users

    @Test fun defaultAdminLogsInAndMustChangePassword() {
        // The cast to LoginCheck.Ok fails the test for any other result, and "admin" resolves to
        // the upper-case id ADMIN.
        val r = users.check("admin", UserStore.DEFAULT_PASSWORD) as UserStore.LoginCheck.Ok
        assertEquals("ADMIN", r.user.id)
        assertTrue(r.user.admin && r.user.mustChange)
        assertTrue(app.container.isAdmin("ADMIN"))
    }

    @Test fun fiveWrongPasswordsLockForThirtySeconds() {
        // The first four wrong tries each report Wrong, and so does the fifth.
        repeat(4) { assertEquals(UserStore.LoginCheck.Wrong, users.check("ADMIN", "wrong")) }
        assertEquals(UserStore.LoginCheck.Wrong, users.check("ADMIN", "wrong"))
        // After five failures, even the right password reports Locked, with 30 seconds left.
        val locked = users.check("ADMIN", UserStore.DEFAULT_PASSWORD)
        assertTrue(locked is UserStore.LoginCheck.Locked && locked.seconds == 30)
    }

    @Test fun passwordChangePersistsAndUsersAreManaged() {
        assertTrue(users.setPassword("ADMIN", "s3cret"))
        // A new instance over the same storage sees the new password and a cleared mustChange
        // flag, so the change was written out.
        val again = UserStore(app)
        assertTrue(again.check("ADMIN", "s3cret") is UserStore.LoginCheck.Ok)
        assertFalse(again.verify("ADMIN", UserStore.DEFAULT_PASSWORD))
        assertFalse(again.find("ADMIN")!!.mustChange)
        // add returns null on success, or an error code otherwise. EXISTS marks a duplicate id
        // regardless of case, and SHORT a two-character password.
        assertNull(users.add("clerk", "Clerk", "1234", admin = false))
        assertEquals("EXISTS", users.add("CLERK", "", "1234", admin = false))
        assertEquals("SHORT", users.add("BOB", "", "12", admin = false))
        // delete refuses the only admin with LASTADMIN, and returns null once the clerk is
        // removed.
        assertEquals("LASTADMIN", users.delete("ADMIN"))
        assertNull(users.delete("clerk"))
        assertEquals(listOf("ADMIN"), UserStore(app).list().map { it.id })
    }
}
