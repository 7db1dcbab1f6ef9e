/*
 * An item function that ignores its argument and always returns null.
 */
package com.galvalia.kaidan.ui.home

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
