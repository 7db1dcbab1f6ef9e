package com.galvalia.kaidan.ui.docedit

/**
 * Always returns null whatever it is given, so it can serve as a no-op default wherever a
 * one-argument function is expected.
 */
internal object EditContentItemsDefault1 : (Any?) -> Nothing? {
        override fun invoke(p1: Any?): Nothing? = null
}
