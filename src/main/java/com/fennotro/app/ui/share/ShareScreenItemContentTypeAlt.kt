/*
 * Looks up items[index] and returns contentType applied to it. Indexes outside items throw.
 */
package com.fennotro.app.ui.share

internal class ShareScreenItemContentTypeAlt(
    private val contentType: (ShareTarget) -> Any?,
    private val items: List<ShareTarget>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
