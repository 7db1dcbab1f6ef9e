package com.galvalia.kaidan.ui.lock

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager

/**
 * Single place for every "pin the app" concern: device-owner lock-task setup, the persistent
 * home default and the lock-task state queries.
 */
object AppLock {

    /**
     * As device owner, allows this package in lock-task and makes the `.LockHome` alias the
     * persistent home; then enters lock-task if not already pinned.
     */
    fun pin(activity: Activity) {
        // A missing service, non-owner state or any thrown error skips the whole owner setup, yet
        // lock-task below is still attempted.
        runCatching {
            val dpm = activity.getSystemService(DevicePolicyManager::class.java)
            if (dpm != null && dpm.isDeviceOwnerApp(activity.packageName)) {
                // Listing this package lets startLockTask pin fully instead of falling back to
                // user-confirmed screen pinning.
                dpm.setLockTaskPackages(
                    ComponentName(activity, LockAdmin::class.java),
                    arrayOf(activity.packageName),
                )
                // Device-owner persistent default home via an enabled alias.
                activity.packageManager.setComponentEnabledSetting(
                    homeAlias(activity), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP,
                )
                // The alias is enabled first so the preferred activity names a component that can
                // resolve HOME.
                dpm.addPersistentPreferredActivity(
                    ComponentName(activity, LockAdmin::class.java),
                    IntentFilter(Intent.ACTION_MAIN).apply {
                        // HOME plus DEFAULT matches the launcher intent, so the alias answers the
                        // home button while pinned.
                        addCategory(Intent.CATEGORY_HOME)
                        addCategory(Intent.CATEGORY_DEFAULT)
                    },
                    homeAlias(activity),
                )
            }
        }
        // The guard keeps an already pinned task from being restarted; any failure is swallowed.
        if (!isPinned(activity)) runCatching { activity.startLockTask() }
    }

    /** Inverse of [pin]: leaves lock-task, drops the persistent home and disables the alias. */
    fun unpin(activity: Activity) {
        // Lock-task is left before the home default is cleared, and each block fails
        // independently.
        runCatching { if (isPinned(activity)) activity.stopLockTask() }
        runCatching {
            val dpm = activity.getSystemService(DevicePolicyManager::class.java)
            if (dpm != null && dpm.isDeviceOwnerApp(activity.packageName)) {
                // This clears every persistent preferred activity of this package, not only the
                // HOME one.
                dpm.clearPackagePersistentPreferredActivities(
                    ComponentName(activity, LockAdmin::class.java),
                    activity.packageName,
                )
                activity.packageManager.setComponentEnabledSetting(
                    homeAlias(activity), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP,
                )
            }
        }
    }

    /**
     * Counts both pinned and full lock-task modes; any failure reads as not pinned.
     */
    fun isPinned(ctx: Context): Boolean = runCatching {
        ctx.getSystemService(ActivityManager::class.java)!!.lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE
    }.getOrDefault(false)

    fun isKiosk(ctx: Context): Boolean = runCatching {
        ctx.getSystemService(DevicePolicyManager::class.java)!!.isDeviceOwnerApp(ctx.packageName)
    }.getOrDefault(false)

    /**
     * Walks the wrapper chain to reach an Activity hidden behind themed or other wrapping
     * contexts.
     */
    fun activityOf(ctx: Context): Activity? {
        var c: Context? = ctx
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        // Reached when the chain ends at a non-wrapper context such as the application.
        return null
    }

    /** The `.LockHome` activity alias that serves as the HOME entry while pinned. */
    private fun homeAlias(ctx: Context): ComponentName =
        ComponentName(ctx.packageName, ctx.packageName + ".LockHome")
}
