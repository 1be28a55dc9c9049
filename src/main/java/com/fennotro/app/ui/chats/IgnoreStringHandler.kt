/*
 * Takes a string and does nothing, for use wherever a string callback is required.
 */
package com.fennotro.app.ui.chats

object IgnoreStringHandler : (String) -> Unit {
    override fun invoke(string: String) {}
}
