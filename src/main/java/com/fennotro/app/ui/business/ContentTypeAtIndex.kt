package com.fennotro.app.ui.business

/**
 * Adapts an item-based content type provider to the lazy layout content type shape.
 */
private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the list is read at call time.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
