/*
 * Content type function that ignores its argument and always returns null.
 */
package com.fennotro.app.ui.share

object ShareScreenNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
