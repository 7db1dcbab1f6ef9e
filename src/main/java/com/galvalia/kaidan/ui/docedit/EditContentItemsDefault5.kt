package com.galvalia.kaidan.ui.docedit

/**
 * Always returns null for any input, including null, acting as a no-op default callback.
 */
internal object EditContentItemsDefault5 : (Any?) -> Nothing? {
        override fun invoke(p1: Any?): Nothing? = null
}
