/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.galvalia.kaidan.ui.home

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
