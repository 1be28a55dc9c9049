/*
 * Key function that ignores its argument and always returns null.
 */
package com.fennotro.app.ui.components

private data object StickerItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
