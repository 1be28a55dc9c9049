/*
 * Turns an index into a key by applying key to items[index]. Out-of-range indexes throw.
 */
package com.fennotro.app.ui.share

internal class ShareScreenItemKey(
    private val key: (ShareTarget) -> Any,
    private val items: List<ShareTarget>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
