/*
 * Holds the route patterns given to navigation and builders that fill their placeholders, encoding
 * user values so each stays one URI part.
 */
package com.galvalia.kaidan.ui

import android.net.Uri
import com.galvalia.kaidan.data.model.DocType

/** Navigation route patterns and builders. */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val LIST = "list/{type}"
    const val EDIT = "edit/{type}?draft={draft}"
    const val DETAIL = "detail/{type}/{docNo}"
    const val SERVER = "settings/server"
    const val USERS = "settings/users"
    const val BILLING = "settings/billing"
    const val PRINT_SETTINGS = "print_settings"
    const val UPDATE = "settings/update"
    const val LICENSE = "license"
    const val DASHBOARD = "dashboard"

    fun list(t: DocType) = "list/${t.name}"

    /**
     * A blank draft, even only spaces, adds no query; a draft "a b" yields the type path plus
     * ?draft=a%20b.
     */
    fun edit(t: DocType, draft: String = "") =
        "edit/${t.name}" + if (draft.isBlank()) "" else "?draft=${Uri.encode(draft)}"

    /**
     * Encoding keeps a slash in docNo from splitting the path.
     */
    fun detail(t: DocType, docNo: String) = "detail/${t.name}/${Uri.encode(docNo)}"
}
