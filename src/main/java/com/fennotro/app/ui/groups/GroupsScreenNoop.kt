/*
 * Shared callback that does nothing, for places that need a () -> Unit.
 */
package com.fennotro.app.ui.groups

internal object GroupsScreenNoop : () -> Unit {
    override fun invoke() {}
}
