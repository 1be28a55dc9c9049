/*
 * Used as a no-argument callback, it puts the invite URL on the clipboard as plain text.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.ui.platform.ClipboardManager

internal class InviteLinkCopier(
    private val clipboardManager: ClipboardManager,
    private val inviteUrl: String,
) : () -> Unit {
    override fun invoke() {
        clipboardManager.setText(androidx.compose.ui.text.AnnotatedString(inviteUrl))
    }
}
