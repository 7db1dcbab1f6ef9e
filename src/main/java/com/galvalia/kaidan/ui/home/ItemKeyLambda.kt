/*
 * Turns a per-item key function into an index-based one over the given list.
 */
package com.galvalia.kaidan.ui.home

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
