package com.dradedex.app.manager

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The interface language. It is kept in SharedPreferences "hana_prefs" under "app_language",
 * which MainActivity reads before its resources are created.
 */
object LanguageManager {
    private const val PREFS = "hana_prefs"
    private const val KEY = "app_language"

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** A context whose resources use the given language. */
    fun updateResources(context: Context, language: String): Context {
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /** Records the language for the next activity start. */
    fun applyLanguage(language: String) {
        if (language.isBlank()) return
        Locale.setDefault(Locale.forLanguageTag(language))
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(KEY, language)?.apply()
    }
}
