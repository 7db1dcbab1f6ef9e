/*
 * Builds app-wide state at process start: I18n first, then the AppContainer that the rest of the
 * app reads.
 */
package com.galvalia.kaidan

import android.app.Application
import com.galvalia.kaidan.util.I18n

class KaidanApp : Application() {
    /**
     * Unset until onCreate runs, and reading it before then throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        I18n.init(this)                      // initialise I18n before the container is built
        container = AppContainer(this)
    }
}
