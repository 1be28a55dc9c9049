/*
 * Builds item keys as "c-" plus the target's userId, so a userId of 42 gives "c-42".
 */
package com.fennotro.app.ui.share

internal object ShareScreenContactKey : Function1<ShareTarget, Any> {
    override fun invoke(target: ShareTarget): Any {
        return "c-" + target.userId
    }
}
