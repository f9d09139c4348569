package com.dradedex.app

import android.app.Application
import com.dradedex.app.core.AppContainer
import com.dradedex.app.manager.LanguageManager

class HanaApplication : Application() {
    /** Created once per process, on first use. */
    val appContainer: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        LanguageManager.init(this)
    }
}
