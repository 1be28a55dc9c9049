/*
 * Turns a list index into the content type of the item stored there.
 */
package com.fennotro.app.ui.chat

class ItemsContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
