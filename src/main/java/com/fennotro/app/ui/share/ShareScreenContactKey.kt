package com.fennotro.app.ui.share

import kotlin.jvm.internal.Lambda

/**
 * Item key for contact rows; the "c-" prefix keeps them distinct from user rows with the same
 * userId.
 */
internal object ShareScreenContactKey : Lambda<Any>(1), Function1<ShareTarget, Any> {
    override fun invoke(target: ShareTarget): Any {
        return "c-" + target.userId
    }
}
