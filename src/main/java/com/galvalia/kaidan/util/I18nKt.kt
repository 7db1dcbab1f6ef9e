package com.galvalia.kaidan.util

/** Pick the Chinese or English string for the current language. */
fun tr(zh: String, en: String): String = if (I18n.lang == Lang.EN) en else zh
