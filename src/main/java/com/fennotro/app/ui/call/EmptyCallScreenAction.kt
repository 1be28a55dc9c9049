/*
 * A shared no-op callback for places that need a call-screen action.
 */
package com.fennotro.app.ui.call

internal object EmptyCallScreenAction : () -> Unit {
    override fun invoke() {}
}
