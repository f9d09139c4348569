package com.dradedex.app.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The interface language. It is kept in SharedPreferences "hana_prefs" under "app_language",
 * which MainActivity reads before its resources are created.
 */
object LanguageManager {
    private const val PREFS = "hana_prefs"
    private const val KEY = "app_language"

    /** The languages res has strings for (values/ is zh, values-en/ is en), with their names. */
    val supportedLanguages = listOf("zh" to "中文", "en" to "English")

    private var appContext: Context? = null

    /** The activity created last; a language change restarts it. */
    private var currentActivity: WeakReference<Activity>? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        (appContext as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = WeakReference(activity)
            }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** The language the activity is created in, "zh" until another is chosen. */
    fun storedLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "zh") ?: "zh"

    /** A context whose resources use the given language. */
    fun updateResources(context: Context, language: String): Context {
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * Records the language for the next activity start. When it differs from the recorded one,
     * the activity is restarted at once, so the interface shows the new language.
     */
    fun applyLanguage(language: String) {
        if (language.isBlank()) return
        Locale.setDefault(Locale.forLanguageTag(language))
        val context = appContext ?: return
        if (storedLanguage(context) == language) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language).apply()
        currentActivity?.get()?.recreate()
    }
}
