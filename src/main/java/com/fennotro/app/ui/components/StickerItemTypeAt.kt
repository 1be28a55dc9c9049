/*
 * Turns an item content-type function into one taking the item's index.
 */
package com.fennotro.app.ui.components

private class StickerItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
