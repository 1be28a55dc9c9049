package com.fennotro.app.ui.share

import kotlin.jvm.internal.Lambda

/**
 * Index-to-key lookup for the second list; it behaves the same as ShareScreenItemKey.
 */
internal class ShareScreenItemKeyAlt(
    private val key: (ShareTarget) -> Any,
    private val items: List<ShareTarget>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
