/*
 * Supplies a function object that maps every item, whatever it is, to null.
 */
package com.galvalia.kaidan.ui.docedit

internal object NullContentType : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? = null
}
