package com.galvalia.kaidan.ui.docedit

/** Editable payment row a user builds while entering a document. */
internal data class PayRow(val key: Int, val method: String, val amount: String, val ref: String = "")
