/*
 * Maps a list index to the content type of items[index]. An index outside items throws.
 */
package com.fennotro.app.ui.share

internal class ShareScreenItemContentType(
    private val contentType: (ShareTarget) -> Any?,
    private val items: List<ShareTarget>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
