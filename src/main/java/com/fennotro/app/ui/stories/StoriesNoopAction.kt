/*
 * Function object that does nothing when invoked, usable as an empty callback.
 */
package com.fennotro.app.ui.stories

internal object StoriesNoopAction : () -> Unit {
    override fun invoke() {
    }
}
