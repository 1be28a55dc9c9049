package com.fennotro.app.ui.share

import kotlin.jvm.internal.Lambda

/**
 * Turns a list index into a content type for the target at that position.
 */
internal class ShareScreenItemContentType(
    private val contentType: (ShareTarget) -> Any?,
    private val items: List<ShareTarget>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexes the same list as the key lookup, so the keys and content types come from
        // matching targets.
        return contentType(items[index])
    }
}
