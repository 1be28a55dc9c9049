/*
 * Turns an item key function into one that takes the item's index.
 */
package com.fennotro.app.ui.stories

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
