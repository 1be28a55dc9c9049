/*
 * Builds keys as "u-" plus the userId, so 42 gives "u-42", unlike the contact key's "c-42".
 */
package com.fennotro.app.ui.share

internal object ShareScreenUserKey : Function1<ShareTarget, Any> {
    override fun invoke(target: ShareTarget): Any {
        return "u-" + target.userId
    }
}
