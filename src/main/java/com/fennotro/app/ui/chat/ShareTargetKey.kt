/*
 * Prefixes keep equal ids apart, so 7 gives "conv_7" or "user_7".
 */
package com.fennotro.app.ui.chat

internal fun ShareTarget.shareTargetKey(): String = when (this) {
    is ShareTarget.Conv -> "conv_${conv.userId}"
    is ShareTarget.User -> "user_${user.id}"
}
