package com.fennotro.app.ui.business

/**
 * Adapts an item-based key provider to the lazy layout key provider shape.
 */
private class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the list is read at call time.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
