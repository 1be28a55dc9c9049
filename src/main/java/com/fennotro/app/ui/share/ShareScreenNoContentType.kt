package com.fennotro.app.ui.share

import kotlin.jvm.internal.Lambda

/**
 * Shared content-type function that always returns null, putting every row in the same content
 * type.
 */
object ShareScreenNoContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
