/*
 * Binds an invite code to its callback, yielding a no-argument action.
 */
package com.fennotro.app.ui.groupchat

internal class InviteCodeOpen(
    private val onOpenInvite: (String) -> Unit,
    private val inviteCode: String,
) : () -> Unit {
    override fun invoke() {
        onOpenInvite(inviteCode)
    }
}
