/*
 * Turns a list index into the key of the item stored there.
 */
package com.fennotro.app.ui.chat

class ItemsKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
