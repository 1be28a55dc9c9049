/*
 * A shared no-op action for places that need a callback.
 */
package com.fennotro.app.ui.profile

internal object EmptyProfileAction : () -> Unit {
        override fun invoke() = Unit
    }
