package com.fennotro.app.ui.components

/**
 * Returns null for every item.
 */
private data object StickerItemDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
