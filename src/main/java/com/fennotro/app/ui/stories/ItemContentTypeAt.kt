/*
 * Maps an index to the content type of the item at that position.
 */
package com.fennotro.app.ui.stories

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
