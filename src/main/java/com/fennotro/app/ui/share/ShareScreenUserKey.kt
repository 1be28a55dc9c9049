package com.fennotro.app.ui.share

import kotlin.jvm.internal.Lambda

/**
 * Item key for user rows; the "u-" prefix keeps them distinct from contact rows with the same
 * userId.
 */
internal object ShareScreenUserKey : Lambda<Any>(1), Function1<ShareTarget, Any> {
    override fun invoke(target: ShareTarget): Any {
        return "u-" + target.userId
    }
}
