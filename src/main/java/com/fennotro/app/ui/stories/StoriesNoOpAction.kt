/*
 * Click action that does nothing when invoked and holds no state.
 */
package com.fennotro.app.ui.stories

internal object StoriesNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
