/*
 * Applies key to items[index] to produce that position's key. Invalid indexes throw.
 */
package com.fennotro.app.ui.share

internal class ShareScreenItemKeyAlt(
    private val key: (ShareTarget) -> Any,
    private val items: List<ShareTarget>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
