package com.galvalia.kaidan

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric reports the app's firstInstallTime as 0 (1970), so LicenseManager sees the 30-day
 * trial long over and the app opens locked on the licence screen. Tests that start the app put
 * this rule first (`@get:Rule(order = 0) val installed = Installed()`): the app then counts as
 * installed [daysAgo] days ago. MainActivity re-evaluates the licence on resume.
 */
class Installed(private val daysAgo: Int = 0) : ExternalResource() {
    override fun before() = set(daysAgo)

    companion object {
        fun set(daysAgo: Int) {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).firstInstallTime =
                System.currentTimeMillis() - daysAgo * 86_400_000L
        }
    }
}
