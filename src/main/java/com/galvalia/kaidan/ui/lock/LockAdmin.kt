package com.galvalia.kaidan.ui.lock

import android.app.admin.DeviceAdminReceiver

/** Admin component passed to the device-owner [android.app.admin.DevicePolicyManager] calls in [AppLock]. */
class LockAdmin : DeviceAdminReceiver()
