/*
 * Holds the app language as Compose state so screens reading it through tr recompose on change,
 * and persists each change under lang in the settings preferences.
 */
package com.galvalia.kaidan.util

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Small bilingual layer (ZH default, EN toggle). */
object I18n {
    private const val PREFS = "settings"
    private const val KEY = "lang"

    var lang: Lang by mutableStateOf(Lang.ZH)
        private set

    private var prefs: SharedPreferences? = null

    /**
     * Until this runs, prefs is null and set only changes the in-memory language. Any stored value
     * other than en loads as Chinese.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        lang = if (prefs?.getString(KEY, "zh") == "en") Lang.EN else Lang.ZH
    }

    fun set(l: Lang) {
        lang = l
        // apply writes asynchronously; lang is already updated before it.
        prefs?.edit()?.putString(KEY, if (l == Lang.EN) "en" else "zh")?.apply()
    }

    fun toggle() = set(if (lang == Lang.ZH) Lang.EN else Lang.ZH)

    fun getLocale(): Locale = if (lang == Lang.EN) Locale.ENGLISH else Locale.CHINA
}

/** Pick the Chinese or English string for the current language. */
fun tr(zh: String, en: String): String = if (I18n.lang == Lang.EN) en else zh
